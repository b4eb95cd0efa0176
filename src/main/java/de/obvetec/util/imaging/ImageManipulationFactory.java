/*
 * Decodes images from byte arrays or streams, applies a caller-given list of actions (transposes,
 * free rotation, padding to a size, thumbnail scaling and cropping) and writes the result as JPEG
 * to an output stream. There are two rendering paths. One resizes an ImageIO image with Scalr. The
 * other builds a chain of JAI operations, one per action in list order, and encodes it with the
 * JAI JPEG codec. An instance holds default sizes, a fill colour and a quality level that actions
 * fall back on when they carry no value of their own. Static helpers tell whether requested
 * dimensions would leave an image as it is, and the nested FactoryImage keeps a decoded image with
 * its byte count until dispose closes its streams.
 */
package de.obvetec.util.imaging;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.FileCacheSeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Streams;
import de.obvetec.util.Timer;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.jai.BorderExtender;
import javax.media.jai.BorderExtenderConstant;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import org.imgscalr.Scalr;

public class ImageManipulationFactory
{

  public final static String MIMETYPE_DEFAULT                    = "image/jpeg";

  private static final ErrorLogger logger;
   /**
    * Maps the three quality levels to Scalr resize methods for the ImageIO path;
    * getInterpolationType looks a quality up here, and JaiHelper.quality2JaiInterpolation plays
    * the same part for the JAI path.
    */
   private static final Map<Integer, Scalr.Method> quality2scalrMethod;
   
  static {
    logger = ErrorLogger.getLogger(ImageManipulationFactory.class);
    
    quality2scalrMethod = new HashMap<>(3);
    quality2scalrMethod.put(ImageManipulationParameter.SCALE_DEFAULT, Scalr.Method.BALANCED);
    quality2scalrMethod.put(ImageManipulationParameter.SCALE_SMOOTH, Scalr.Method.QUALITY);
    quality2scalrMethod.put(ImageManipulationParameter.SCALE_FAST, Scalr.Method.SPEED);
  }
  
  /**
   * A default size above zero is used by scale, blow-up and thumbnail actions that give no size of
   * their own; zero or less means the image's current side is taken instead.
   */
  private final int sizex_default;
  private final int sizey_default;

  /**
   * Padding colour for blow-up actions without a colour parameter; black unless the four-argument
   * constructor gives another.
   */
  private final Color fillColor;

  /**
   * Always one of SCALE_DEFAULT, SCALE_SMOOTH or SCALE_FAST, because the constructor replaces any
   * other value with SCALE_DEFAULT.
   */
  private final int  defaultQuality;

  public ImageManipulationFactory(int quality)
  {
    // Default sizes of 0 make actions without a size keep the image's own width and height.
    this(0, 0, quality);
  }

  public ImageManipulationFactory(int sizex, int sizey)
  {
    this(sizex, sizey, ImageManipulationParameter.SCALE_DEFAULT);
  }

  public ImageManipulationFactory(int sizex, int sizey, int quality)
  {
    this(sizex, sizey, quality, Color.black);
  }

  public ImageManipulationFactory(int sizex, int sizey, int quality, Color fillColor)
  {
    sizex_default = sizex;
    sizey_default = sizey;
    this.fillColor = fillColor;

    // An unknown quality such as 7 is not rejected but becomes SCALE_DEFAULT, so defaultQuality is
    // always one of the three keys that quality2scalrMethod holds.
    switch (quality)
    {
    case ImageManipulationParameter.SCALE_DEFAULT:
    case ImageManipulationParameter.SCALE_SMOOTH:
    case ImageManipulationParameter.SCALE_FAST:
      break;
    default:
      quality = ImageManipulationParameter.SCALE_DEFAULT;
    }
    defaultQuality = quality;
  }

  private static RenderedImage loadImage(byte[] data) throws IOException
  {
    // The JAI "stream" operation picks a decoder from the data itself, so any format the codec
    // registry knows is accepted, not only JPEG.
    return JAI.create("stream", new ByteArraySeekableStream(data));
  }

  private static RenderedImage loadImage(FileCacheSeekableStream dataStream)
      throws IOException
  {
    // use streams; the caller closes the cache stream once the image is done with
    return JAI.create("stream", dataStream);
  }

  private Interpolation getInterpolation(Object interpolation, int defaultQuality)
  { 
    return getInterpolationType(interpolation, defaultQuality, JaiHelper.quality2JaiInterpolation);
  }
  
  
  private Scalr.Method getScalrMethod(Object interpolation, int defaultQuality)
  { 
    return getInterpolationType(interpolation, defaultQuality, quality2scalrMethod);
  }
  
  /**
   * Resolves a per-action quality to a map value in three steps: an Integer parameter is looked up
   * first, then the factory's default quality, then SCALE_DEFAULT. A null or non-Integer parameter
   * skips the first step. Example: a parameter of 99 with a default of SCALE_FAST finds nothing
   * for 99 and returns the entry for SCALE_FAST.
   */
  private <T> T getInterpolationType(Object interp, int defaultQuality, Map<Integer, T> map)
  {
    int quality = defaultQuality; // Standard
    if (interp != null && interp instanceof Integer)
    {
      quality = ((Integer)interp).intValue();
    }
    
    T method = map.get(quality);
    if (method == null)
    {
      method = map.get(defaultQuality);
      if (method == null)
      {
        method = map.get(ImageManipulationParameter.SCALE_DEFAULT);
      }
    }
    return method;
  }


  /**
   *
   * @param inData
   * @param width
   * @param height
   * @param enlarge
   * @return true, if parameter width and height does not require any change of the image if enlargment is not allowed
   */
  public static boolean checkWidthAndHeight(byte[] inData, int width, int height, boolean enlarge)
  {
    // keep stays false on any IOException, so unreadable data is reported as needing a change.
    boolean keep = false;
    ByteArrayInputStream dataStream = null;
    try
    {
	    dataStream = new ByteArrayInputStream(inData);
      RenderedImage img = null;
	    img = ImageIO.read(dataStream);
	
	    // ImageIO.read returns null when no installed reader recognises the data, which also
	    // counts as false.
	    keep = img != null && keepDimensions(img.getWidth(), img.getHeight(), width, height, enlarge);
    }
    catch (IOException e)
    {
      //nothing to do
    }
    finally
    {
      if (dataStream != null)
      {
          Streams.close(dataStream);
      }
    }

    return keep;
  }
  
 
/**
  *
  * @param inStream
  * @param width
  * @param height
  * @param enlarge
  * @return true, if parameter width and height does not require any change of the image if enlargment is not allowed
  */
  public static boolean checkWidthAndHeight(InputStream inStream, int width, int height, boolean enlarge)
  {
    // Same check as the byte-array variant, but reads from the caller's stream, which is closed in
    // every case.
    boolean keep = false;
    try
    {
      RenderedImage img = null;
      img = ImageIO.read(inStream);
      keep = img != null && keepDimensions(img.getWidth(), img.getHeight(), width, height, enlarge);
    }
    catch (IOException e)
    {
      // do nothing
    }
    finally
    {
      try
      {
        // The stream is closed even after a successful read, so the caller must not use it
        // afterwards.
        inStream.close();
      }
      catch (IOException e)
      {
        logger.error(e.getMessage(), e);
      }
    }
    return keep;
  }
  
  /**
   * Unpacks both Dimension objects and applies the integer rule below to them.
   */
  public static boolean keepDimensions(Dimension src, Dimension target, boolean enlarge)
  {
    return keepDimensions(src.getWidth(), src.getHeight(), target.getWidth(), target.getHeight(), enlarge);
  }

  /**
   * Treats a target side of 0 as unspecified and returns true when the target would leave the
   * source unchanged. A narrower target is true only for width 0 with a height that is equal, 0,
   * or larger while enlarging is off: for an 800x600 source, 0x600, 0x0 and 0x700 without enlarge
   * give true, while 400x600 and 0x700 with enlarge give false. A wider target with enlarge only
   * needs an equal height. An equal width, or a wider one without enlarge, needs height 0 or at
   * least the source height, so 800x500 gives false and 900x0 gives true.
   */
  public static boolean keepDimensions(int srcWidth, int srcHeight, int targetWidth, int targetHeight, boolean enlarge)
  {
    boolean result = true;
    
    if (targetWidth < srcWidth)
    {
      result = targetWidth == 0 && (targetHeight == srcHeight || targetHeight == 0 || (targetHeight > srcHeight && !enlarge));
    }
    else if (targetWidth != srcWidth && enlarge)
    {
      result = targetHeight == srcHeight;
    }
    else
    {
      result = targetHeight == 0 || targetHeight >= srcHeight;
    }
    return result;
  }
  
  public boolean processImage(byte[] inData, OutputStream output,
      ImageManipulationParameter... actions)
  {
    boolean result = false;
    
    // A lone thumbnail action is scaled with Scalr on an ImageIO image. Any other list, including
    // a thumbnail mixed with other actions, goes through the JAI chain and produceThumbnail.
    if (actions != null && actions.length == 1 && actions[0].getAction() == ImageManipulationParameter.ACTION_THUMBNAIL)
    {
      BufferedImage bufferedImage;
      try
      {
        bufferedImage = ImageIO.read(new ByteArrayInputStream(inData));
      }
      catch (IOException e)
      {
        logger.error(e.getMessage(), e);
        return result;
      }
      
      // Data that no ImageIO reader knows yields null, which is reported as a failure without
      // calling scale.
      result = bufferedImage != null && scale(bufferedImage, output, actions[0]);
    }
    else
    {
      RenderedImage img = null;
      
      try
      {
        // loadImage decodes through JAI so that the full action chain can run on a RenderedImage.
        img = loadImage(inData);
      }
      catch (IOException | IllegalArgumentException e)
      {
        // JAI's "stream" operation throws IllegalArgumentException for data that is no image it knows
        logger.error(e.getMessage(), e);
        return result;
      }
      
      // The action list is applied in order and the result is encoded by the private processImage.
      result = processImage(img, output, actions);
    }
    
    
    return result;
  }

  /**
   * Follows the same two paths as the byte-array variant; the input stream is closed in every
   * case.
   */
  public boolean processImage(InputStream inStream, OutputStream output,
      ImageManipulationParameter... actions)
  {
    boolean result = false;
    FileCacheSeekableStream cacheStream = null;
    
    try
      {
        if (actions != null && actions.length == 1 && actions[0].getAction() == ImageManipulationParameter.ACTION_THUMBNAIL)
        {
          BufferedImage bufferedImage;
          
          // The ImageIO path reads straight from the stream and needs no seekable cache.
          bufferedImage = ImageIO.read(inStream);
          result = bufferedImage != null && scale(bufferedImage, output, actions[0]);
        }
        else
        {
          RenderedImage img = null;
          
          // JAI's stream operation needs a seekable source; FileCacheSeekableStream gives one by
          // buffering what it reads from inStream in a temporary file.
          cacheStream = new FileCacheSeekableStream(inStream);
          img = loadImage(cacheStream);
          // The image is encoded inside this call, before the finally block closes the cache
          // stream it reads from, so this order must be kept.
          result = processImage(img, output, actions);
        }
      }
      catch (IOException | IllegalArgumentException e)
      {
        // as for byte data, an IllegalArgumentException tells of data that is no image JAI knows
        logger.error(e.getMessage(), e);
      }
      finally
      {
        // closing the cache stream drops its cache file and leaves inStream open
        Streams.close(cacheStream);
        try
	      {
          inStream.close();
        }
        catch (IOException e)
        {
          logger.error(e.getMessage(), e);
        }
      }
    return result;
  }
  
  /**
   * Resizes with Scalr and writes JPEG. Each target side comes from the action's parameter, then
   * from a positive factory default, then from the image itself, so an action without sizes on a
   * factory built with 0x0 writes the image at its own size.
   */
  private boolean scale(BufferedImage originalImage, OutputStream output,
      ImageManipulationParameter parameter)
  {
    long start = Timer.currentMillis();
    
    int targetWidth;
    
    Object paramSizeX = parameter.get(ImageManipulationParameter.PARAM_THUMBNAIL_SIZE_X);
    if (paramSizeX == null)
    {
      if (sizex_default > 0)
      {
        targetWidth = sizex_default;
      }
      else
      {
        targetWidth = originalImage.getWidth();
      }
    }
    else
    {
      // A size parameter, when present, must hold an Integer, as it is cast without a type check.
      targetWidth = ((Integer)paramSizeX).intValue();
    }
    
    int targetHeight;
    
    Object paramSizeY = parameter.get(ImageManipulationParameter.PARAM_THUMBNAIL_SIZE_Y);
    if (paramSizeY == null)
    {
      if (sizey_default > 0)
      {
        targetHeight = sizey_default;
      }
      else
      {
        targetHeight = originalImage.getHeight();
      }
    }
    else
    {
      targetHeight = ((Integer)paramSizeY).intValue();
    }
    
    BufferedImage scaledImage;

    
    
    // When each side is 0 or equal to the original, the image is written as it is without
    // resampling.
    if (
        (targetWidth == 0 || targetWidth == originalImage.getWidth()) &&
        (targetHeight == 0 || targetHeight == originalImage.getHeight())
    ) 
    {
      scaledImage = originalImage;
    }
    else
    {
      Object paramInterpolation = parameter.get(ImageManipulationParameter.PARAM_THUMBNAIL_INTERPOLATION);
      
      // A target of 0x300 on an 800x600 image lets the height decide and gives 400x300, so Scalr
      // receives sizes that keep the aspect ratio.
      Dimension dimension = getNewDimension(originalImage.getWidth(), originalImage.getHeight(), targetWidth, targetHeight);
      
      // Scalr.Mode.AUTOMATIC lets Scalr choose which side to fit from the image's orientation.
      scaledImage = Scalr.resize(originalImage, getScalrMethod(paramInterpolation, defaultQuality), Scalr.Mode.AUTOMATIC, dimension.getWidth(), dimension.getHeight());
    }
    
    
    
    try
    {
      // ImageIO.write returns false when no writer exists for the format, which becomes a failed
      // result without an exception.
      if (!ImageIO.write(scaledImage, "JPEG", output)) return false;
    }
    catch (IOException e)
    {
      logger.error(e.getMessage(), e);
      return false;
    }
    
    // Timing is only logged at debug level and has no effect on the result.
    long end = Timer.currentMillis();
    
    if (logger.isDebugEnabled())
      logger.debug("Scaling: "+(end - start) + " ms");
    
    return true;
  }

  /**
   * An exact match with the maximum is returned unchanged without any ratio arithmetic.
   */
  private Dimension getNewDimension(int width, int height, int maxWidth, int maxHeight)
  {
    Dimension dimension;
    
    if (width == maxWidth && height == maxHeight)
    {
     dimension = new Dimension(width, height);
    }
    else
    {
      // Fits into maxWidth x maxHeight and keeps the aspect ratio, with rounding. Example: 800x600
      // into 400x400 gives targetRatio 1 < 1.333, so the result is 400x300. A side of 0 is not
      // given, so the other side decides.
      double oriRatio = ((double)width / (double)height);
      double targetRatio = ((double)maxWidth / (double)maxHeight);
      
      int targetWidth  =  maxWidth;
      int targetHeight =  maxHeight;
      
      // With maxHeight 0 the width decides: 800x600 into 200x0 gives height round(200 / 1.333) =
      // 150. With maxWidth 0 the else branch lets the height decide.
      if (maxHeight == 0 || maxWidth != 0 && targetRatio < oriRatio)
      {
        targetHeight = (int) Math.round(targetWidth / oriRatio);
      }
      else
      {
        targetWidth = (int) Math.round(targetHeight * oriRatio);
      }
      
      dimension = new Dimension(targetWidth, targetHeight);
    }
    return dimension;
  }

  
  /**
   * Each action replaces img with a new operation on the previous result, so later actions see the
   * size and orientation produced by earlier ones. Action codes without a case are passed over.
   * The final image is encoded once as JPEG.
   */
  private boolean processImage(RenderedImage img, OutputStream output, ImageManipulationParameter... actions)
  {
    boolean result;
    
    for (ImageManipulationParameter parameter : actions)
    {
      switch (parameter.getAction())
      {
      case ImageManipulationParameter.ACTION_FLIP_ANTIDIAGONAL:
        img = transpose(img, TransposeDescriptor.FLIP_ANTIDIAGONAL);
        break;
      case ImageManipulationParameter.ACTION_FLIP_DIAGONAL:
        img = transpose(img, TransposeDescriptor.FLIP_DIAGONAL);
        break;
      case ImageManipulationParameter.ACTION_FLIP_HORIZONTAL:
        img = transpose(img, TransposeDescriptor.FLIP_HORIZONTAL);
        break;
      case ImageManipulationParameter.ACTION_FLIP_VERTICAL:
        img = transpose(img, TransposeDescriptor.FLIP_VERTICAL);
        break;
      case ImageManipulationParameter.ACTION_ROTATE_180:
        img = transpose(img, TransposeDescriptor.ROTATE_180);
        break;
      case ImageManipulationParameter.ACTION_ROTATE_270:
        img = transpose(img, TransposeDescriptor.ROTATE_270);
        break;
      case ImageManipulationParameter.ACTION_ROTATE_90:
        img = transpose(img, TransposeDescriptor.ROTATE_90);
        break;
      case ImageManipulationParameter.ACTION_FREE_ROTATE:
        Object paramAngle = parameter.get(ImageManipulationParameter.PARAM_FREE_ROTATE_ANGLE);
        // The angle must be an Integer in degrees; any other value, or none, leaves the image
        // unrotated.
        if (paramAngle != null && paramAngle instanceof Integer)
        {
          img = freeRotate(img,((Integer)paramAngle).intValue());
        }
        break;
      case ImageManipulationParameter.ACTION_BLOW_IMAGE_UP:
        Color color;
        Object paramColor = parameter.get(ImageManipulationParameter.PARAM_BLOW_IMAGE_UP_COLOR);
        // When present, the colour parameter must be a java.awt.Color.
        if (paramColor == null)
        {
          color = fillColor;
        }
        else
        {
          color = (Color)paramColor;
        }
        
        int sx;
        Object paramSizeX = parameter.get(ImageManipulationParameter.PARAM_BLOW_IMAGE_UP_SIZE_X);
        if (paramSizeX == null)
        {
          if (sizex_default > 0)
          {
            sx = sizex_default;
          }
          else
          {
            // Without a size the current width is used, which leaves nothing to pad on that side.
            sx = img.getWidth();
          }
        }
        else
        {
          sx = ((Integer)paramSizeX).intValue();
        }
        
        
        int sy;
        Object paramSizeY = parameter.get(ImageManipulationParameter.PARAM_BLOW_IMAGE_UP_SIZE_Y);
        if (paramSizeY == null)
        {
          if (sizey_default > 0)
          {
            sy = sizey_default;
          }
          else
          {
            sy = img.getHeight();
          }
        }
        else
        {
          sy = ((Integer)paramSizeY).intValue();
        }
        img = blowImage(img, color, sx, sy);
        break;
      case ImageManipulationParameter.ACTION_THUMBNAIL:
        // These flags record that a side came from the image rather than from a parameter or
        // default; getScaledSizesMax then picks the larger ratio so the given side decides the
        // growth.
        boolean noSizeX = false;
        boolean noSizeY = false;
        int x = 0, y = 0;
        Object paramThumbnailSizeX = parameter.get(ImageManipulationParameter.PARAM_THUMBNAIL_SIZE_X);
        if (paramThumbnailSizeX == null)
        {
          if (sizex_default > 0)
          {
            x = sizex_default;
          }
          else
          {
            noSizeX = true;
            x = img.getWidth();
          }
        }
        else
        {
          x = ((Integer)paramThumbnailSizeX).intValue();
        }
        
        Object paramThumbnailSizeY = parameter.get(ImageManipulationParameter.PARAM_THUMBNAIL_SIZE_Y);
        if (paramThumbnailSizeY == null)
        {
          if (sizey_default > 0)
          {
            y = sizey_default;
          }
          else
          {
            noSizeY = true;
            y = img.getHeight();
          }
        }
        else
        {
          y = ((Integer)paramThumbnailSizeY).intValue();
        }
        
        Object paramInterpolation = parameter.get(ImageManipulationParameter.PARAM_THUMBNAIL_INTERPOLATION);
        
        // Interpolation follows the same fallback order as for Scalr, but through the JAI table.
        img = produceThumbnail(img, x, y, getInterpolation(paramInterpolation, defaultQuality), noSizeX, noSizeY);
        break;
      case ImageManipulationParameter.ACTION_CROP:
        Integer paramLeft = (Integer)parameter.get(ImageManipulationParameter.PARAM_CROP_LEFT);
        Integer paramTop = (Integer)parameter.get(ImageManipulationParameter.PARAM_CROP_TOP);
        Integer paramCropWidth = (Integer)parameter.get(ImageManipulationParameter.PARAM_CROP_WIDTH);
        Integer paramCropHeight = (Integer)parameter.get(ImageManipulationParameter.PARAM_CROP_HEIGHT);
        
        // Missing crop parameters mean origin 0,0 and the full current width and height; cropImage
        // clamps whatever is given.
        int left = 0;
        if ( paramLeft != null) left = paramLeft.intValue();
        
        int top = 0;
        if ( paramTop != null) top = paramTop.intValue();

        int width = img.getWidth();
        if ( paramCropWidth != null) width = paramCropWidth.intValue();
        
        int height = img.getHeight();
        if ( paramCropHeight != null) height = paramCropHeight.intValue();
        
        img = cropImage(img, left, top, width, height);
        
        break;
      }
    }
    try
    {
      ImageEncoder encoder;
      // Null encode parameters make the codec use its default JPEG settings.
      encoder = ImageCodec.createImageEncoder("JPEG", output, null);
      encoder.encode(img);
      // result becomes true only after encode returns, so an IOException from the encoder yields
      // false.
      result = true;
    }
    catch (IOException err)
    {
      logger.error(err.getMessage(), err);
      result = false;
    }

    return result;
  }

  /**
   * Wraps the JAI "Transpose" operation, which covers the flips and the right-angle rotations.
   */
  private RenderedImage transpose(RenderedImage img, TransposeType howtoflip)
  {
    ParameterBlock pb;
    pb = new ParameterBlock();
    pb.addSource(img);
    pb.add(howtoflip);

    return JAI.create("Transpose", pb, null);
  }

  /**
   * Rotates about the image origin at 0,0; no interpolation is added, so the operation's default
   * applies.
   */
  private RenderedImage freeRotate(RenderedImage img, int value)
  {
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(img);
    pb.add(0.0F);
    pb.add(0.0F);

    // Degrees are converted to radians, so 90 becomes about 1.5708.
    float angle = (float) (value * (Math.PI / 180));
    pb.add(angle);

    return JAI.create("Rotate", pb, null);
  }

  /**
   * image soll x bzw y <= maxX/mayY werden maxX/maxY maessig gross raendern
   *
   * @param imgScale
   * @param maxX
   * @param maxY
   * @return imgBorder
   */
  private RenderedImage blowImage(RenderedImage imgScale, Color fillColor,
      int maxX, int maxY)
  {
    // A single-component image is turned into three bands with this matrix: each output row takes
    // 1 times band 0 plus a constant 0, giving three equal bands so the RGB fill colour below can
    // apply.
    if (imgScale.getColorModel().getNumColorComponents() == 1)
    {
      double[][] matrix = { { 1, 0 }, { 1, 0 }, { 1, 0 } };

      ParameterBlock pb = new ParameterBlock();
      pb.addSource(imgScale);
      pb.add(matrix);
      imgScale = JAI.create("bandcombine", pb, null);

    }

    // Only a positive difference adds a border, so an image already larger than maxX or maxY is
    // neither shrunk nor cropped. Each side gets half of the difference, rounded down: a 300-wide
    // image and maxX 401 give 50 on each side and a final width of 400.
    int toX = maxX - imgScale.getWidth();
    int toY = maxY - imgScale.getHeight();
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(imgScale);

    int xBorder = 0;
    if (toX > 0)
    {
      xBorder = toX / 2;
    }
    int yBorder = 0;
    if (toY > 0)
    {
      yBorder = toY / 2;
    }

    pb.add(xBorder);
    // zwingend die selbe Breite zum Mittig-setzen
    pb.add(xBorder);
    pb.add(yBorder);
    pb.add(yBorder);

    // Create a constant BorderExtender.
    pb.add(new BorderExtenderConstant(new double[]
    { fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue() }));

    RenderedImage imgBorder = null;
    // With no border on either axis the border operation is skipped and the possibly band-combined
    // image is returned.
    if (xBorder > 0 || yBorder > 0)
    {
      imgBorder = JAI.create("border", pb);
    }
    else
    {
      imgBorder = imgScale;
    }
    return imgBorder;
  }

  private RenderedImage cropImage(RenderedImage imgCrop, int left, int top,
      int width, int height)
  {
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(imgCrop);

    int imgWidth = imgCrop.getWidth();
    int imgHeight = imgCrop.getHeight();

    // When left or top are outside the scope of the image they are ignored
    if (top < 0 || top > imgHeight)
      top = 0;
    if (left < 0 || left > imgWidth)
      left = 0;

    // When width or height to cut from are outside the scope they are recalculated
    if (width < 0 || width > imgWidth - left)
      width = imgWidth - left;
    if (height < 0 || height > imgHeight - top)
      height = imgHeight - top;

    // After clamping, a full width is only possible with left 0 and a full height only with top 0,
    // so the crop is skipped only when nothing would be cut. Example: 800x600 with left 100, width
    // 1000 and height 600 becomes a 700x600 crop starting at 100,0.
    if (width != imgWidth || height != imgHeight)
    {
      pb.add((float) left);
      pb.add((float) top);
      pb.add((float) width);
      pb.add((float) height);
      imgCrop = JAI.create("crop", pb);
    }

    return imgCrop;

  }

  /**
   * Fixes the width first and falls back to fixing the height; integer division rounds each
   * derived side down.
   */
  private int[] getScaledSizesMin(int actualSizeX, int actualSizeY,
      int wantedSizeX, int wantedSizeY)
  {
    int shrunkx = wantedSizeX;

    // User wants to shrink the image
    // Example: 800x600 into 200x200 gives y = 150, which fits, so the result is 200x150. Into
    // 400x100, y would be 300, so height is fixed at 100 and x becomes 133.
    int shrunky = actualSizeY * wantedSizeX / actualSizeX;

    if (shrunky > wantedSizeY)
    {
      shrunky = wantedSizeY;
      shrunkx = actualSizeX * wantedSizeY / actualSizeY;
    }

    return new int[] { shrunkx, shrunky };
  }

  /**
   * Used for enlarging. With both sides given, the smaller ratio keeps the result within the box;
   * with a side taken from the image, the larger ratio lets the given side decide. Example:
   * 400x300 into 800x800 with both sides given yields ratios 2 and 2.667, picks 2 and returns
   * 800x600; with the height taken from the image, 800x300 yields ratios 2 and 1, picks 2 and also
   * returns 800x600.
   */
  private int[] getScaledSizesMax(int actualSizeX, int actualSizeY,
      int wantedSizeX, int wantedSizeY, boolean noSizeX, boolean noSizeY)
  {
    int shrunkx = 0;
    int shrunky = 0;

    double ratioX = (double) wantedSizeX / (double) actualSizeX;
    double ratioY = (double) wantedSizeY / (double) actualSizeY;

    double ratio = ratioX; // initialisation

    if (noSizeX || noSizeY)
    {
      // at least one of x or y is missing: take the larger ratio
      if (!(ratioX > ratioY))
      {
        ratio = ratioY;
      }
    }
    else
    {
      // both given: take the smaller ratio
      if (!(ratioX < ratioY))
      {
        ratio = ratioY;
      }
    }

    // The chosen side gets the wanted size and the other is derived with integer division; when
    // both ratios are equal, ratio == ratioX still holds, so the width is taken as wanted.
    shrunkx = ratio == ratioX ? wantedSizeX : actualSizeX * wantedSizeY / actualSizeY;
    shrunky = ratio == ratioX ? actualSizeY * wantedSizeX / actualSizeX : wantedSizeY;

    return new int[] { shrunkx, shrunky };
  }

  /**
   * Chooses the final size with getScaledSizesMin when either wanted side is smaller than the
   * image, otherwise with getScaledSizesMax. Shrinking in width runs as a series of half-size JAI
   * scale steps followed by one step for the rest; otherwise one scale step applies both factors.
   */
  private RenderedOp produceThumbnail(RenderedImage img, int sizex, int sizey,
      Interpolation interp, boolean noSizeX, boolean noSizeY)
  {
    int oldx = img.getWidth();
    int oldy = img.getHeight();

    int[] scaledSizes;

    if (sizex < oldx || sizey < oldy)
    {
      scaledSizes = getScaledSizesMin(oldx, oldy, sizex, sizey);
    }
    else
    {
      if (sizex > oldx || sizey > oldy)
      {
        scaledSizes = getScaledSizesMax(oldx, oldy, sizex, sizey, noSizeX, noSizeY);
      }
      else
      {
        // scaled Sizes are the same like the actual sizes
        scaledSizes = getScaledSizesMax(oldx, oldy, sizex, sizey, noSizeX,
            noSizeY);
      }
    }

    float resizeFactorX;
    float resizeFactorY;

    resizeFactorX = (float) scaledSizes[0] / (float) oldx;
    resizeFactorY = (float) scaledSizes[1] / (float) oldy;

    RenderingHints rh = new RenderingHints(JAI.KEY_BORDER_EXTENDER,
        BorderExtender.createInstance(3));

    ParameterBlock pb;

    // These track the size after each halving so the loop knows when another halving would reach
    // the wanted size.
    float halvedSizeX = (float) oldx;
    float halvedSizeY = (float) oldy;

    RenderedOp rop = null;
    // Halving repeats while half the current size still exceeds a wanted side. Example: 1600x1200
    // into 200x200 targets 200x150; two halvings give 400x300, and a third would give 200, which
    // no longer exceeds 200, so the loop stops.
    if (resizeFactorX < 1)
    {

      // jump over intervall 0.5 - 1
      while (halvedSizeX * 0.5 > sizex || halvedSizeY * 0.5 > sizey)
      {
        pb = new ParameterBlock();
        if (rop == null)
        {
          pb.addSource(img);
        }
        else
        {
          pb.addSource(rop);
        }

        pb.add(0.5f);
        pb.add(0.5f);
        pb.add(0.0f);
        pb.add(0.0f);
        pb.add(interp);

        rop = JAI.create("scale", pb, rh);

        halvedSizeX *= 0.5;
        halvedSizeY *= 0.5;
      }

      int actualSizeX;
      int actualSizeY;

      if (rop != null)
      {
        actualSizeX = rop.getWidth();
        actualSizeY = rop.getHeight();
      }
      else
      {
        actualSizeX = img.getWidth();
        actualSizeY = img.getHeight();
      }

      if (actualSizeX > sizex || actualSizeY > sizey)
      {
        // this step was between 0.5 und 1
        // do it over again for rest

        if (rop != null)
        {
          oldx = rop.getWidth();
          oldy = rop.getHeight();

        }
        else
        {
          oldx = img.getWidth();
          oldy = img.getHeight();
        }

        // remove the old resizeFactors
        scaledSizes = getScaledSizesMin(oldx, oldy, sizex, sizey);

        // Example: 400x300 into 200x200 gives 200x150 from getScaledSizesMin and factors of 0.5,
        // so this last step produces 200x150.
        resizeFactorX = (float) scaledSizes[0] / (float) oldx;
        resizeFactorY = (float) scaledSizes[1] / (float) oldy;

        pb = new ParameterBlock();
        if (rop == null)
        {
          pb.addSource(img);
        }
        else
        {
          pb.addSource(rop);
        }

        pb.add(resizeFactorX);
        pb.add(resizeFactorY);
        pb.add(0.0f);
        pb.add(0.0f);
        pb.add(interp);

        rop = JAI.create("scale", pb, rh);
      }

      return rop;
    }
    else
    // >= 1
    {
      // No halving is needed here, so a single scale step uses the factors as computed.
      pb = new ParameterBlock();
      pb.addSource(img);

      pb.add(resizeFactorX);
      pb.add(resizeFactorY);
      pb.add(0f);
      pb.add(0f);
      pb.add(interp);

      rop = JAI.create("scale", pb, rh);

      return rop;
    }
  }

  /**
   * Holds a decoded JAI image together with a byte count, for callers that need width, height or
   * size without running actions. Any stream backing the image stays open until dispose, or until
   * finalize when dispose was never called.
   */
  public static class FactoryImage
  {

    private boolean disposed;

    private final RenderedImage img;

    private final int numberOfBytes;
    
    private final InputStream inStream;

    private FileCacheSeekableStream cacheStream;

    public FactoryImage(byte[] inData) throws IOException
    {
      img = ImageManipulationFactory.loadImage(inData);
      
      // The size is the length of the array.
      numberOfBytes = inData.length;
      
      inStream = null;
    }

    /**
     * @param inFile
     * @throws IOException
     */
    public FactoryImage(File inFile) throws IOException
    {
      // The file stream is kept in inStream so dispose can close it once the image is done with.
      inStream = new FileSeekableStream(inFile);
      img = JAI.create("stream", inStream);
      
      // The file's length is cast to int.
      numberOfBytes = (int) inFile.length();
    }

    /**
     * The size is taken from the caller as given and not measured. The stream and its cache
     * stream are kept only so dispose can close them.
     */
    public FactoryImage(InputStream inStream, int size) throws IOException
    {
      cacheStream = new FileCacheSeekableStream(inStream);
      img = ImageManipulationFactory.loadImage(cacheStream);
      
      numberOfBytes = size;
      
      this.inStream = inStream;
    }

    public int getWidth()
    {
      return img.getWidth();
    }

    public int getHeight()
    {
      return img.getHeight();
    }

    public Dimension getDimension()
    {
      return new Dimension(img.getWidth(), img.getHeight());
    }

    public int getNumberOfBytes()
    {
      return numberOfBytes;
    }

    /**
     * Sets the flag that stops finalize from disposing again; dispose itself does not check it, so
     * a second call repeats the closing. Any Throwable is swallowed, so disposal never reports an
     * error.
     */
    public void dispose()
    {
      disposed = true;
      
      try
      {
        if (img instanceof PlanarImage)
        {
          ((PlanarImage)img).dispose();
        }
        
        Streams.close(cacheStream);
        if (inStream != null)
        {
          Streams.close(inStream);
        }
      }
      catch (Throwable e)
      {
        // nothing
      }
    }

    /**
     * Covers an instance dropped without dispose; the disposed flag keeps it from running dispose
     * a second time.
     */
    @Override
    protected void finalize() throws Throwable
    {
      if (!disposed)
      {
          dispose();
        }
      super.finalize();
    }
  }
}
