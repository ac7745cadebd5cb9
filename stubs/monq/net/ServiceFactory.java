// Stand-in for the monq library: makes the Service for one connection.
package monq.net;

import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceFactory {
    Service createService(InputStream in, OutputStream out, Object param) throws ServiceCreateException;
}
