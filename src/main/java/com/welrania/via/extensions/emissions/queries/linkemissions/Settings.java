/*
 * Holds the link-emissions view's pollutant selection, initially every pollutant, and a fixed
 * color for each pollutant. Colors are taken in order from a cubehelix scheme whose size depends
 * on how many pollutants exist.
 */
package com.welrania.via.extensions.emissions.queries.linkemissions;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.via.utils.colors.ColorSchemes;

import java.awt.Color;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class Settings {
	Set<Pollutant> shownPollutants = EnumSet.allOf(Pollutant.class);
	/**
	 * Filled for every pollutant in the constructor; update() reads it by series order.
	 */
	Map<Pollutant, Color> pollutantColor = new HashMap<Pollutant, Color>();
	
	public Settings() {
		int cnt = 0;
		
		// Fewer than 13 pollutants use the 12-color scheme; otherwise the 15-color scheme is used.
		int[] colorScheme = Pollutant.values().length < 13 ? ColorSchemes.CUBEHELIX_12_BLACK2WHITE_INTENSE : ColorSchemes.CUBEHELIX_15_BLACK2WHITE_INTENSE;
		
		int max = colorScheme.length;
		
		for(Pollutant p : Pollutant.values()) {
			pollutantColor.put(p, new Color(colorScheme[cnt]));
			
			// The index wraps, so with the 15-color scheme a 16th pollutant reuses the first
			// color.
			if(++cnt == max)
				cnt = 0;
		}
	}

}
