/*
 * A ground-hit puff that uses the debris texture, loaded once into a static field shared by every
 * instance, in place of white smoke; the base constructor calls this override before it builds
 * particles.
 */
package de.bradera.threed.fx;

import com.sun.j3d.utils.image.TextureLoader;

import javax.media.j3d.Texture;

public class Debris extends GroundHitSmoke {
	private static Texture sTexDebris = null;
	
    public Debris (Effects fx) {
    	super (fx);
    }

    protected void loadTexture () {
        if (null == sTexDebris) { 
            TextureLoader texLoader = new TextureLoader (getEffects ().getURLProvider ().createURL ("debris.png"), null);        
            sTexDebris = texLoader.getTexture ();
        }
        mTexture = sTexDebris;    	
    }

}
