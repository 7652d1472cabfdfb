package app.dispatch;

/**
 * 二进制数据变换 byte[] → byte[]。
 */
public interface ByteTransform {
    /**
     * TransformingSink sends whatever this returns in place of src.
     */
    byte[] transform(byte[] src);
}
