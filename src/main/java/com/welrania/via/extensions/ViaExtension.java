/*
 * Abstract base whose subclasses implement init to attach themselves to a ViaModel.
 */
package com.welrania.via.extensions;

import com.welrania.via.ViaModel;

public abstract class ViaExtension {
    
    public abstract void init(ViaModel model);    
}
