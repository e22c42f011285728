/*
 * Background thread that keeps reading length-prefixed objects from one socket and hands each one
 * to the listener until a read fails.
 */
package conectividad;

import java.net.Socket;

class LecturaSocket extends Thread {
	private Socket canal;

	private InputListener lector;

	public LecturaSocket(Socket socket, InputListener listener) {
		this.canal = socket;
		lector = listener;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Object objetoRecibido = Stream.receiveObject(this.canal);
				lector.update(objetoRecibido);
			} catch (ClassNotFoundException e) {
				// se descarta el objeto de clase desconocida y se sigue leyendo
			} catch (Exception e) {
				// Any failure other than an unknown class reports the socket and its cause once,
				// then ends the thread.
				lector.disconnected(canal, e);
				break;
			}
		}
	}
}
