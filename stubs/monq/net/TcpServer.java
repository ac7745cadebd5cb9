// Stand-in for the monq library: runs one Service a connection, each on its own thread, with at
// most maxClients at once, logs a service's exception, and closes the connection when it is done.
package monq.net;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

public class TcpServer {
    private final ServerSocket serverSocket;
    private final ServiceFactory factory;
    private final Semaphore clients;
    private PrintStream log;

    public TcpServer(ServerSocket serverSocket, ServiceFactory factory, int maxClients) {
        this.serverSocket = serverSocket;
        this.factory = factory;
        this.clients = new Semaphore(maxClients);
    }

    public void setLogging(PrintStream log) {
        this.log = log;
    }

    public void serve() throws IOException {
        while (true) {
            clients.acquireUninterruptibly();
            Socket socket = serverSocket.accept();
            if (log != null)
                log.println("TcpServer: connection from " + socket.getRemoteSocketAddress());
            new Thread(() -> {
                try (socket) {
                    Service service = factory.createService(socket.getInputStream(), socket.getOutputStream(), null);
                    service.run();
                    if (log != null && service.getException() != null)
                        log.println("TcpServer: service failed: " + service.getException());
                } catch (IOException | ServiceCreateException e) {
                    e.printStackTrace();
                } finally {
                    clients.release();
                }
            }).start();
        }
    }
}
