/*
 * Keeps animations in a list and draws each one on every display call, dropping any whose display
 * returns false. New animations wait in a pending list and join the active list at the start of
 * the next display.
 */
package com.welrania.via.animations;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.model.Animation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

public class AnimationsLayer extends AbstractLayer {

	private final List<Animation> newlyAdded = new ArrayList<Animation>();
	private final List<Animation> animations = new ArrayList<Animation>();

	public AnimationsLayer(ViaModel model) {
		super(model, "Animations", "Animations");
	}

	/**
	 * This only queues the animation. It is not drawn, or counted by getNOfAnimationObjects, until
	 * the next display call merges it.
	 */
	public void addAnimation(Animation animation) {
		newlyAdded.add(animation);
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		animations.addAll(newlyAdded);
		newlyAdded.clear();
		if (!animations.isEmpty()) {
			Iterator<Animation> iter = animations.iterator();
			while (iter.hasNext()) {
				// An animation that returns false is finished and is removed through the iterator,
				// so the list is not changed outside the iteration.
				boolean res = iter.next().display(drawer);
				if (!res) {
					iter.remove();
				}
			}
		}
	}

	@Override
	public Extent getExtent() {
		return null;
	}

	public int getNOfAnimationObjects() {
		return animations.size();
	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

}
