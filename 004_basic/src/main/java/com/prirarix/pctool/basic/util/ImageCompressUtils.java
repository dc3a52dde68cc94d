/*
 * Re-encodes an image at very low quality and returns the encoded bytes, writing through a
 * temporary file next to the source image.
 */
package com.prirarix.pctool.basic.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FileUtils;

public class ImageCompressUtils {
	public static void main(String... args) throws IOException {
		File input = new File("C:\\Users\\user\\Desktop\\sample.jpg");
		byte[] bytes = compress(input);
		System.out.println(bytes);
	}

	public static byte[] compress(File image) throws IOException {
		BufferedImage bufferedImage = ImageIO.read(image);
		// The format is the text after the last dot, e.g. "a.jpg" gives "jpg"; a name without a
		// dot uses the whole name, since -1 + 1 is 0.
		String suffix = image.getName().substring(image.getName().lastIndexOf(".") + 1);
		File output = new File(image.getParent() + "/cert-temp." + suffix);
		OutputStream out = new FileOutputStream(output);
		// next() throws NoSuchElementException when no writer exists for that format.
		ImageWriter writer = ImageIO.getImageWritersByFormatName(suffix).next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		writer.setOutput(ios);
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (param.canWriteCompressed()) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// 0.05 is near the bottom of the 0 to 1 quality scale; writers without compression
			// support keep their defaults.
			param.setCompressionQuality(0.05f);
		}
		writer.write(null, new IIOImage(bufferedImage, null, null), param);
		out.close();
		ios.close();
		writer.dispose();
		byte[] bytes = FileUtils.readFileToByteArray(output);
		// The temp file is removed once its bytes are read; its fixed name means an existing file
		// with that name in the source folder is overwritten.
		output.delete();
		return bytes;
	}
}
