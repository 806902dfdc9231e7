package crop;

import android.graphics.Matrix;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Matrix that survives an Intent as a Serializable: its nine values are written and read back.
 */
public class TransformMatrix extends Matrix implements Serializable {

    private static final long serialVersionUID = 1L;

    private void writeObject(ObjectOutputStream out) throws IOException {
        float[] values = new float[9];
        getValues(values);
        out.writeObject(values);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        setValues((float[]) in.readObject());
    }

}
