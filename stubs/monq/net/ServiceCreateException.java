// Stand-in for the monq library: a ServiceFactory could not make its Service.
package monq.net;

public class ServiceCreateException extends Exception {
}
