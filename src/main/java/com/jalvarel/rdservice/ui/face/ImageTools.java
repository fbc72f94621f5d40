/*
 * Wraps an encoded face picture in a binary facial record: a 14-byte header, a 32-byte block
 * header, then the input bytes unchanged. convertToISOImage decodes the picture only to learn its
 * width and height and to reject bytes Android cannot decode. It then has createISOHeader and
 * processFaceImage build the two parts, each into a ByteBuffer sized exactly for what it writes.
 * Multi-byte fields are big-endian, the ByteBuffer default.
 */
package com.jalvarel.rdservice.ui.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

class ImageTools
{

	public ImageTools()
	{

	}

    //FIXME: extract the underlying template?
    public byte[] convertToISOImage(byte[] imageBytes)
    {
        // 14+32
        ByteBuffer isoImageBytes = newByteBuffer(14 + 32 + imageBytes.length);
        try
        {
            // The bitmap is used only for validation and dimensions and is never re-encoded, so
            // the output keeps the caller's original image bytes.
            Bitmap img = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, null);
            if (img == null) throw new IllegalStateException("Invalid image ");

            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();

            // Takes the raw image length so the header can state the whole record length. A
            // 1000-byte image gives 14 + 32 + 1000 = 1046 output bytes.
            byte[] recordHeader = createISOHeader(imageBytes.length);
            isoImageBytes.put(recordHeader);

            String compressionAlgorithm = "0000";
            byte[] recordData = processFaceImage(imageBytes, imgHeight, imgWidth, compressionAlgorithm);
            isoImageBytes.put(recordData);
        }
        catch(Exception e)
        {
            // Any failure, including a null bitmap from undecodable bytes, reaches the caller as
            // IllegalStateException with the cause attached.
            throw new IllegalStateException("Invalid image ", e);
        }

        return isoImageBytes.array();
    }

    /**
     * Writes 20 bytes of zeroed descriptive fields, 12 bytes describing the image, then the image
     * itself. The first field counts the whole block, so a 1000-byte image writes 1032.
     */
    private byte[] processFaceImage(byte[] image, int imgHeight, int imgWidth, String imgCompressionAlgo) {
        // 4 + 28
        int totalSize = 32 + image.length;
        ByteBuffer imageBuffer = newByteBuffer(totalSize);
        //Length of record data block
        byte[] recordDataLength = newByteBuffer(4).putInt(totalSize).array();
        imageBuffer.put(recordDataLength); 

        //Number of feature points
        byte[] numberOfFeaturePoints = newByteBuffer(2).putShort((short)0).array();
        imageBuffer.put(numberOfFeaturePoints);

        //Gender
        byte[] gender = newByteBuffer(1).put(Byte.parseByte("00")).array();
        imageBuffer.put(gender);

        //Eye color
        byte[] eyeColour = newByteBuffer(1).put(Byte.parseByte("00")).array();
        imageBuffer.put(eyeColour);

        //Hair color
        byte[] hairColour = newByteBuffer(1).put(Byte.parseByte("00")).array();
        imageBuffer.put(hairColour);

        //Property mask
        byte[] propertyMask = newByteBuffer(3).putShort((short)0).array();
        // putShort fills only two of the three allocated bytes, so the third stays zero; the pose
        // fields work the same way and keep their three-byte widths.
        imageBuffer.put(propertyMask);

        //Expression mask
        byte[] expression = newByteBuffer(2).putShort((short)0).array();
        imageBuffer.put(expression);

        //Pose angle
        byte[] poseAngle = newByteBuffer(3).putShort((short)0).array();
        imageBuffer.put(poseAngle);

        //Pose angle uncertainty
        byte[] poseAngleUncertainty = newByteBuffer(3).putShort((short)0).array();
        imageBuffer.put(poseAngleUncertainty);

        //face image block
        //#face image type
        byte[] imageType = newByteBuffer(1).put(Byte.parseByte("01")).array();
        imageBuffer.put(imageType);

        //#image data type
        byte[] imageDataType = newByteBuffer(1).put(Byte.parseByte(imgCompressionAlgo)).array();
        imageBuffer.put(imageDataType);

        //#width
        byte[] width = newByteBuffer(2).putShort((short)imgWidth).array();
        // The cast keeps only the low 16 bits of the width, so larger widths wrap.
        imageBuffer.put(width);

        //#height
        byte[] height = newByteBuffer(2).putShort((short)imgHeight).array();
        imageBuffer.put(height);

        //#color space
        byte[] imageColourSpace = newByteBuffer(1).put(Byte.parseByte("01")).array();
        imageBuffer.put(imageColourSpace);

        //#source type
        byte[] sourceType = newByteBuffer(1).put(Byte.parseByte("06")).array();
        imageBuffer.put(sourceType);

        //#device Type ID
        byte[] deviceType = newByteBuffer(2).putShort((short)0).array();
        imageBuffer.put(deviceType);

        //#quality
        byte[] quality = newByteBuffer(2).putShort((short)0).array();
        imageBuffer.put(quality);

        //#image data itself
        imageBuffer.put(image);

        return imageBuffer.array();
    }

    private ByteBuffer newByteBuffer(int size){
        return ByteBuffer.allocate(size);
    }

    // FIXME: other magic numbers here?
    private static int isoHeaderMagicNumber = 0x46414300; // "FAC\0"

    /**
     * Builds the fixed 14-byte header: format identifier, version, total record length and an
     * image count of one.
     */
    private byte[] createISOHeader(int imageSize)
    {
        //14
        ByteBuffer facialRecordHeaderArray = newByteBuffer(14);

        //Format identifier
        byte[] formatIdentifier = newByteBuffer(4).putInt(isoHeaderMagicNumber).array();
        facialRecordHeaderArray.put(formatIdentifier);

        //Version number
        byte[] version = newByteBuffer(4).putInt(0x30313000).array();
        facialRecordHeaderArray.put(version);

        //Length of record
        byte[] lengthOfRecord = newByteBuffer(4).putInt(46 + imageSize).array();
        // 46 is this header's 14 bytes plus the 32-byte block header, so the value equals the
        // length of the array that convertToISOImage returns.
        facialRecordHeaderArray.put(lengthOfRecord);

        //Number of facial images
        byte[] numberOfImages = newByteBuffer(2).putShort((short)1).array();
        facialRecordHeaderArray.put(numberOfImages);

        return facialRecordHeaderArray.array();
    }
}
