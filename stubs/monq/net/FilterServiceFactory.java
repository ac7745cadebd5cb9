// Stand-in for the monq library: its services filter a connection's input to its output; the
// TcpServer closes the connection once the wrapped service has read all input and written.
package monq.net;

import java.io.InputStream;
import java.io.OutputStream;

public class FilterServiceFactory implements ServiceFactory {
    private final ServiceFactory factory;

    public FilterServiceFactory(ServiceFactory factory) {
        this.factory = factory;
    }

    public Service createService(InputStream in, OutputStream out, Object param) throws ServiceCreateException {
        return factory.createService(in, out, param);
    }
}
