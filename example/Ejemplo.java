/*
 * Starts a reading thread on the accepted end of a local connection, sends each program argument
 * through the other end, then closes that end and waits for the reader to finish.
 */
import java.net.ServerSocket;
import java.net.Socket;

import conectividad.InputListener;
import conectividad.Stream;

// Envia cada argumento por un socket local y muestra lo que llega al otro extremo
public class Ejemplo {
	public static void main(String[] args) throws Exception {
		int puerto = Stream.findFreePort(40000, 50000);
		try (ServerSocket servidor = new ServerSocket(puerto)) {
			// The client connects before accept is called; the pending connection waits in the
			// server's backlog until accept returns it.
			Socket cliente = new Socket("127.0.0.1", puerto);
			Thread lectura = Stream.listenSocket(servidor.accept(), new InputListener() {
				public void update(Object objeto) {
					System.out.println("recibido: " + objeto);
				}

				public void disconnected(Socket socket, Exception e) {
					System.out.println("desconectado: " + e);
				}
			});
			lectura.start();
			for (String argumento : args) {
				Stream.sendObject(cliente, argumento);
			}
			// Closing the sending end is what ends the reading thread, so the join below can
			// return.
			cliente.close();
			// espero a que el hilo de lectura termine
			lectura.join();
		}
	}
}
