/*
 * Callbacks for a socket listener: each received object, then disconnection.
 */
package conectividad;

import java.net.Socket;

public interface InputListener {
	void update(Object objeto);

	void disconnected(Socket socket, Exception e);
}
