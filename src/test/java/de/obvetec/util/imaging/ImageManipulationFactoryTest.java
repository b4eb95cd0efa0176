/*
 * Builds PNG test images of four coloured quadrants and runs them through ImageManipulationFactory
 * with numbered actions. It then reads back the JPEG the factory writes and checks its size and
 * the colours at sample points. quadrants makes the input, param builds an action from key-value
 * pairs, process runs the actions and insists on JPEG output, and assertImage compares colours
 * loosely. Other tests cover the resize checks, failures on unreadable or alpha input, and
 * FactoryImage read from bytes, a file or a stream.
 */
package de.obvetec.util.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageManipulationFactoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ImageManipulationFactory factory = new ImageManipulationFactory(0, 0);

	/** A PNG of the given size in four quadrants: red, green on top, blue, white below. */
	private static byte[] quadrants(int width, int height, int type) throws IOException {
		BufferedImage img = new BufferedImage(width, height, type);
		Graphics2D g = img.createGraphics();
		Color[] colors = { Color.red, Color.green, Color.blue, Color.white };
		for (int i = 0; i < 4; i++) {
			g.setColor(colors[i]);
			// The x offset is (i % 2 * width) / 2 and the y offset is (i / 2 * height) / 2. The
			// sizes width - width / 2 cover odd sides: with width 9 the left rectangle spans
			// columns 0 to 4 and the right one columns 4 to 8, and the later colour wins the
			// shared column.
			g.fillRect(i % 2 * width / 2, i / 2 * height / 2, width - width / 2, height - height / 2);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "PNG", out);
		return out.toByteArray();
	}

	private static ImageManipulationParameter param(int action, Object... keysAndValues) {
		ImageManipulationParameter p = new ImageManipulationParameter(action);
		// Arguments come in key-value pairs, and an odd count throws on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}

	/** Runs the actions and reads the JPEG written. */
	private BufferedImage process(byte[] in, ImageManipulationParameter... actions) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(factory.processImage(in, out, actions));
		// The format is taken from the first ImageIO reader that recognises the bytes, so any
		// output other than JPEG fails here before decoding.
		assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))).next().getFormatName());
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	/** Checks the size and, in "RGBWK" letters, the colours at the given points of the image. */
	private static void assertImage(BufferedImage img, int width, int height, String colors, int... points) {
		assertEquals(width + "x" + height, img.getWidth() + "x" + img.getHeight());
		String names = "RGBWK";
		Color[] known = { Color.red, Color.green, Color.blue, Color.white, Color.black };
		// Each letter pairs with two entries of points, x then y. A letter outside "RGBWK" gives
		// index -1 and throws, and an empty colors string checks only the size.
		for (int i = 0; i < colors.length(); i++) {
			Color expected = known[names.indexOf(colors.charAt(i))];
			Color actual = new Color(img.getRGB(points[2 * i], points[2 * i + 1]));
			// Each channel may differ by up to 59, which allows for lossy JPEG colours but not for
			// a wrong quadrant colour.
			assertTrue(colors + " at " + i + ": " + actual, Math.abs(expected.getRed() - actual.getRed()) < 60
					&& Math.abs(expected.getGreen() - actual.getGreen()) < 60 && Math.abs(expected.getBlue() - actual.getBlue()) < 60);
		}
	}

	/** The colours at the centres of the quadrants: top left, top right, bottom left, bottom right. */
	private static void assertQuadrants(BufferedImage img, int width, int height, String colors) {
		// The centres sit at a quarter and three quarters of each side. For 300x200 that is
		// (75,50), (225,50), (75,150) and (225,150).
		assertImage(img, width, height, colors, width / 4, height / 4, width * 3 / 4, height / 4, width / 4, height * 3 / 4, width * 3 / 4, height * 3 / 4);
	}

	@Test
	public void tellsWhetherATargetNeedsAResize() throws IOException {
		// A side of 0 is not given, so a target of 0 by 600 keeps 800x600, and so does 0 by 0 with
		// true. A 400 width needs a resize.
		assertTrue(ImageManipulationFactory.keepDimensions(800, 600, 0, 600, false));
		assertTrue(ImageManipulationFactory.keepDimensions(800, 600, 0, 0, true));
		assertFalse(ImageManipulationFactory.keepDimensions(800, 600, 400, 0, false));
		// A larger target keeps the size with false, but not with true.
		assertTrue(ImageManipulationFactory.keepDimensions(800, 600, 1000, 700, false));
		assertFalse(ImageManipulationFactory.keepDimensions(800, 600, 1000, 700, true));
		assertTrue(ImageManipulationFactory.keepDimensions(new Dimension(800, 600), new Dimension(800, 0), true));
		byte[] png = quadrants(800, 600, BufferedImage.TYPE_INT_RGB);
		// The size is read from the PNG data, here 800x600, either from bytes or from a stream.
		assertTrue(ImageManipulationFactory.checkWidthAndHeight(png, 0, 700, false));
		assertFalse(ImageManipulationFactory.checkWidthAndHeight(png, 400, 400, false));
		assertFalse(ImageManipulationFactory.checkWidthAndHeight(new ByteArrayInputStream(png), 0, 700, true));
		assertTrue(ImageManipulationFactory.checkWidthAndHeight(new ByteArrayInputStream(png), 800, 0, true));
		// data that is no image answers false
		assertFalse(ImageManipulationFactory.checkWidthAndHeight(new byte[10], 0, 0, false));
		assertFalse(ImageManipulationFactory.checkWidthAndHeight(new ByteArrayInputStream(new byte[10]), 0, 0, false));
	}

	@Test
	public void thumbnailFitsTheBoxKeepingTheAspectRatio() throws IOException {
		// For an 800x600 image in a 400x400 box the width limits: 400/800 halves both sides,
		// giving 400x300 with the quadrants in place.
		assertQuadrants(process(quadrants(800, 600, BufferedImage.TYPE_INT_RGB), param(301, "size_x", 400, "size_y", 400)), 400, 300, "RGBW");
		// a size of 0 is not given: the image is kept, or the other side decides
		byte[] png = quadrants(80, 60, BufferedImage.TYPE_INT_RGB);
		assertQuadrants(process(png, param(301, "size_x", 0, "size_y", 0)), 80, 60, "RGBW");
		// A 40 width alone scales 80x60 by half to 40x30, and a 30 height alone gives the same.
		assertQuadrants(process(png, param(301, "size_x", 40, "size_y", 0)), 40, 30, "RGBW");
		assertQuadrants(process(png, param(301, "size_x", 0, "size_y", 30)), 40, 30, "RGBW");
		// JPEG takes no alpha, and data that is no image can't be read, alone or with other actions
		ImageManipulationParameter thumbnail = param(301, "size_x", 40);
		assertFalse(factory.processImage(quadrants(80, 60, BufferedImage.TYPE_INT_ARGB), new ByteArrayOutputStream(), thumbnail));
		assertFalse(factory.processImage(new byte[10], new ByteArrayOutputStream(), thumbnail));
		assertFalse(factory.processImage(new ByteArrayInputStream(new byte[10]), new ByteArrayOutputStream(), thumbnail));
		assertFalse(factory.processImage(new byte[10], new ByteArrayOutputStream(), thumbnail, param(102)));
		assertFalse(factory.processImage(new ByteArrayInputStream(new byte[10]), new ByteArrayOutputStream(), thumbnail, param(102)));
	}

	@Test
	public void runsTheActionsInOrder() throws IOException {
		byte[] png = quadrants(300, 200, BufferedImage.TYPE_INT_RGB);
		// With no actions the image is only re-encoded, keeping its size and colours.
		assertQuadrants(process(png), 300, 200, "RGBW");
		// Each single action is identified by its expected size and by the letters left at the
		// quadrant centres, starting from RGBW.
		assertQuadrants(process(png, param(100)), 200, 300, "WGBR");
		assertQuadrants(process(png, param(101)), 200, 300, "RBGW");
		assertQuadrants(process(png, param(102)), 300, 200, "BWRG");
		assertQuadrants(process(png, param(103)), 300, 200, "GRWB");
		assertQuadrants(process(png, param(200)), 300, 200, "WBGR");
		assertQuadrants(process(png, param(201)), 200, 300, "GWRB");
		assertQuadrants(process(png, param(202)), 200, 300, "BRWG");
		assertQuadrants(process(png, param(203, "angle", 90)), 200, 300, "BRWG");
		// The three actions are applied one after another, each to the previous result.
		assertQuadrants(process(png, param(202), param(203, "angle", 180), param(102)), 200, 300, "RBGW");
		// padding in the factory's fill colour or the given one
		assertImage(process(png, param(300, "size_x", 400, "size_y", 400)), 400, 400, "KKRW", 25, 200, 200, 50, 60, 110, 340, 290);
		// The given green replaces black; it is checked in the right and bottom padding.
		assertImage(process(png, param(300, "size_x", 400, "size_y", 400, "color", Color.green)), 400, 400, "GGRW", 375, 200, 200, 350, 60, 110, 340, 290);
		// a thumbnail padded to its box, also from a stream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 800x600 fitted into 400x400 gives 400x300, and padding adds 50 rows above and below:
		// black at y 25 and 375, red and white inside.
		assertTrue(factory.processImage(new ByteArrayInputStream(quadrants(800, 600, BufferedImage.TYPE_INT_RGB)), out,
				param(301, "size_x", 400, "size_y", 400), param(300, "size_x", 400, "size_y", 400)));
		assertImage(ImageIO.read(new ByteArrayInputStream(out.toByteArray())), 400, 400, "KRWK", 200, 25, 100, 100, 300, 300, 200, 375);
		// Only the sizes are checked: a 9x9 image fitted and padded to 7x7 comes out 7x7.
		assertQuadrants(process(quadrants(9, 9, BufferedImage.TYPE_INT_RGB), param(301, "size_x", 7, "size_y", 7), param(300, "size_x", 7, "size_y", 7)), 7, 7, "");
		// 3x15 at width 49 scales by 49/3, giving a height of 15 * 49 / 3 = 245. The following
		// action with no values keeps that size.
		assertQuadrants(process(quadrants(3, 15, BufferedImage.TYPE_INT_RGB), param(301, "size_x", 49), param(302)), 49, 245, "");
		// cropping, cut to the image
		assertQuadrants(process(png, param(302, "left", 100, "top", 50, "size_x", 100, "size_y", 100)), 100, 100, "RGBW");
		// The area from (250,150) is cut at the image edge to 50x50 and lies wholly in the white
		// bottom right quadrant.
		assertQuadrants(process(png, param(302, "left", 250, "top", 150, "size_x", 500, "size_y", 500)), 50, 50, "WWWW");
	}

	@Test
	public void factoryImageTellsSizeAndBytes() throws IOException {
		byte[] png = quadrants(30, 20, BufferedImage.TYPE_INT_RGB);
		File file = folder.newFile("a.png");
		Files.write(file.toPath(), png);
		// The same PNG read from bytes, from a file and from a stream with its length must report
		// the same size and byte count.
		for (ImageManipulationFactory.FactoryImage img : new ImageManipulationFactory.FactoryImage[] { new ImageManipulationFactory.FactoryImage(png),
				new ImageManipulationFactory.FactoryImage(file), new ImageManipulationFactory.FactoryImage(new ByteArrayInputStream(png), png.length) }) {
			assertEquals(30, img.getWidth());
			assertEquals(20, img.getHeight());
			assertEquals(30, img.getDimension().getWidth());
			assertEquals(20, img.getDimension().getHeight());
			assertEquals(png.length, img.getNumberOfBytes());
			img.dispose();
		}
	}
}
