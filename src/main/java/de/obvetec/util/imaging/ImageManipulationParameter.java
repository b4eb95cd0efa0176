package de.obvetec.util.imaging;

import java.util.Properties;

/**
 * Holds the operation code in a field and its settings as string properties. The action is not one
 * of the properties, so store() and equals() leave it out.
 */
@SuppressWarnings("serial")
public class ImageManipulationParameter extends Properties {
	/**
	 * Flip the image around its anti-diagonal axis
	 */
	public static final int ACTION_FLIP_ANTIDIAGONAL = 100;
	/**
	 * Flip the image around its diagonal axis
	 */
	public static final int ACTION_FLIP_DIAGONAL = 101;
	/**
	 * Flip the image around its horizontal center axis
	 */
	public static final int ACTION_FLIP_HORIZONTAL = 102;
	/**
	 * Flip the image around its vertical center axis
	 */
	public static final int ACTION_FLIP_VERTICAL = 103;
	/**
	 * Rotate 180 deg.
	 */
	public static final int ACTION_ROTATE_180 		= 200;
	/**
	 * Rotate 270 deg.
	 */
	public static final int ACTION_ROTATE_270 		= 201;
	/**
	 * Rotate 90 deg.
	 */
	public static final int ACTION_ROTATE_90 		= 202;
	/**
	 * Free rotation
	 */
	public static final int ACTION_FREE_ROTATE      = 203;
	/**
	 * Creates a thumbnail from an given image 
	 */
	public static final int ACTION_THUMBNAIL 		= 301;	
	/**
	 * Crop the image's bounding box
	 */
	public static final int ACTION_CROP				= 302;
	/**
	 * Fill the image's borders
	 */
	public static final int ACTION_BLOW_IMAGE_UP	= 300;
	
	
	/**
	 * Creates a thumbnail from an given image 
	 */
	public static final String PARAM_THUMBNAIL_SIZE_X = "size_x";
	public static final String PARAM_THUMBNAIL_SIZE_Y = "size_y";
	/**
	 * Sets the quality of the interpolation to {@link #SCALE_DEFAULT}, 
	 * {@link #SCALE_FAST} or {@link #SCALE_SMOOTH}. 
	 */ 
	public static final String PARAM_THUMBNAIL_INTERPOLATION = "interpolation";
	
	
	/**
	 * Crop.
	 */
	public static final String PARAM_CROP_LEFT = "left";
	public static final String PARAM_CROP_TOP = "top";
	/**
	 * Crop width and height reuse the thumbnail keys "size_x" and "size_y", so one instance holds
	 * a single value for all of them.
	 */
	public static final String PARAM_CROP_WIDTH = "size_x";
	public static final String PARAM_CROP_HEIGHT = "size_y";
	
	/**
	 * Blow image up
	 */
	public static final String PARAM_BLOW_IMAGE_UP_SIZE_X = "size_x";
	/**
	 * Same keys again: setting the blow-up size also sets the crop and thumbnail size on this
	 * instance.
	 */
	public static final String PARAM_BLOW_IMAGE_UP_SIZE_Y = "size_y";
	public static final String PARAM_BLOW_IMAGE_UP_COLOR = "color";
	
	/**
	 * Free rotate
	 */
	public static final String PARAM_FREE_ROTATE_ANGLE = "angle";
	
	
	/**
	 * ({@link #PARAM_THUMBNAIL_INTERPOLATION}) Default scaling. 
	 */
	public static final int SCALE_DEFAULT = 0;
	/**
	 * ({@link #PARAM_THUMBNAIL_INTERPOLATION}) Fast scaling with moderate 
	 * quality of the resulting image. 
	 */
	public static final int SCALE_FAST = 2;
	/**
	 * ({@link #PARAM_THUMBNAIL_INTERPOLATION}) Smooth scaling with 
	 * acceptable speed and good quality of the resulting image.
	 */
	public static final int SCALE_SMOOTH = 1;
	
	
	/**
	 * One of the ACTION_ codes; the constructor and setter accept any int without checking it.
	 */
	private int action;
	
	
	public ImageManipulationParameter(int action) {
		this.action = action;
	}

	public void setAction(int action) {
		this.action = action;
	}
	public int getAction() {
		return action;
	}
	
}
