/*
 * Translates the scaling quality values of the image parameters into JAI interpolation objects,
 * built once when the class loads.
 */
package de.obvetec.util.imaging;

import java.util.HashMap;
import java.util.Map;

import javax.media.jai.Interpolation;

public class JaiHelper {
	/**
	 * Default maps to bilinear, smooth to bicubic and fast to nearest neighbour; other keys have
	 * no entry.
	 */
	static final Map<Integer,Interpolation> quality2JaiInterpolation = new HashMap<Integer,Interpolation>(3);
	static{
		quality2JaiInterpolation.put(Integer.valueOf(ImageManipulationParameter.SCALE_DEFAULT), Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
		quality2JaiInterpolation.put(Integer.valueOf(ImageManipulationParameter.SCALE_SMOOTH), Interpolation.getInstance(Interpolation.INTERP_BICUBIC));
		quality2JaiInterpolation.put(Integer.valueOf(ImageManipulationParameter.SCALE_FAST), Interpolation.getInstance(Interpolation.INTERP_NEAREST));
	}
}
