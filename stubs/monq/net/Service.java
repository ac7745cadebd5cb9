// Stand-in for the monq library: what a TcpServer runs for one connection.
package monq.net;

public interface Service extends Runnable {
    Exception getException();
}
