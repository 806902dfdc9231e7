package crop;

import java.io.Serializable;

/**
 * The matrices of a crop view, kept so that a later crop of the same picture starts where this one
 * ended.
 */
public class CropSaveState implements Serializable {

    private static final long serialVersionUID = 1L;

    public TransformMatrix savedImageMatrix;
    public TransformMatrix imageMatrix;
    public TransformMatrix cropMatrix;

}
