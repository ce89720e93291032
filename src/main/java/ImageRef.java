/*
 * On the first load call, reads a binary resource, keeps its big-endian int at bytes 4–7 as solid,
 * and loads the image named by bytes 12–15 unless that id is −1.
 */
import javax.microedition.lcdui.Image;

public final class ImageRef {
  int    solid;

  private final int resourceId;
  Image  image;

  public ImageRef (int id) {
    resourceId = id;
  }
  public final void load (Context c) {
    if (image == null) {
      byte[] aniBuf = Device.readBytes (resourceId);

      solid = (aniBuf[4] << 24) | ( (aniBuf[5] & 0xff) << 16)
          | ( (aniBuf[6] & 0xff) << 8) | (aniBuf[7] & 0xff);

      int imageId = (aniBuf[12] << 24) | ( (aniBuf[13] & 0xff) << 16)
          | ( (aniBuf[14] & 0xff) << 8) | (aniBuf[15] & 0xff);

      if (imageId != -1) {
        image = ResourceReader.loadImage (imageId);
      }
    }
  }
}
