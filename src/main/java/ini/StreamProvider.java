/*
 * Declares two stream factories, each taking a directory, a file name and a boolean flag;
 * implementations supply the actual streams.
 */
package ini;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamProvider {
    InputStream openInput(String directory,String file,boolean decrypt);

    OutputStream openOutput(String directory,String file,boolean encrypt);
}
