/*
 * Frames Java-serialized objects over a socket: sendObject writes a 4-byte little-endian length
 * followed by the serialized bytes, and receiveObject reads that same framing back and
 * deserializes it. listenSocket wraps receiveObject in a reading thread that feeds a listener.
 * findFreePort picks a random port that could be bound at the moment of the check.
 */
package conectividad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class Stream {
	public static Object receiveObject(Socket socket) throws IOException,
			ClassNotFoundException {
		Object readObject = null;
		try {
			// Numero de bytes, (1bytes = 8 bits):
			int cantBytes = 0;
			// leo la cantidad de bytes a leer para formar el objeto
			// Ya que por cada read leo 1 byte, debo leer 4 bytes para
			// obtener int porque int es de 4 bytes
			for (int k = 0; k < 4; k++) {
				// The length arrives low byte first; for a 300-byte object the four reads give
				// 0x2C, 0x01, 0, 0, which OR together to 300.
				int tmpByte = socket.getInputStream().read();
				// Este ultimo int, de cantBytes, representa a la cantidad de
				// bytes para formar el objeto.
				cantBytes = (cantBytes | (tmpByte << (8 * k)));
			}
			byte[] readBuffer = new byte[cantBytes]; // instancio el vector
			for (int k = 0; k < cantBytes; k++) {
				int leido = socket.getInputStream().read();
				if (leido < 0) { // el otro extremo cerró a mitad del objeto
					throw new SocketException("fin del flujo a mitad del objeto");
				}
				readBuffer[k] = (byte) leido;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(readBuffer);
			ObjectInputStream ois = new ObjectInputStream(bais);
			readObject = ois.readObject();
			ois.close();
			bais.close();
		} catch (SocketException se) {
			// A socket error closes the socket before rethrowing, so the caller still gets the
			// original exception and the connection is no longer usable.
			socket.close();
			throw se;
		} catch (NegativeArraySizeException nase) {// cuando se intenta
													// crear un
													// array de
													// tamaño
													// negativo.
			socket.close();
			throw nase;
		}
		return readObject;
	}

	public static void sendObject(Socket socket, Object o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(o);
		// Closing flushes the serialization stream, so toByteArray below holds the complete
		// object.
		oos.close();
		// En la variable 'byteArray'guardo el flujo de bytes
		byte[] byteArray = baos.toByteArray();
		int porEscribir = byteArray.length;
		// La cantidad de bytes que se va utilizar para enviar el objeto, será
		// enviada por delante
		// Las variables son de 4 bytes cada uno
		for (int k = 0; k < 4; k++) {
			// int shift: Desplazamiento aritmético a la derecha
			// int and: And lógico (bit a bit)
			int byteCantidad = (porEscribir >> 8 * k) & 0xff;
			// Each pass writes one byte of the length, lowest first, in the order receiveObject
			// reassembles it.
			socket.getOutputStream().write(byteCantidad);
		}
		for (int k = 0; k < byteArray.length; k++) {
			socket.getOutputStream().write(byteArray[k]);
		}
		baos.close();
	}

	public static Thread listenSocket(Socket socket, InputListener in) {
		return new LecturaSocket(socket, in);
	}

	public static int findFreePort(int min, int max) {
		// puerto aleatorio entre min y max
		int port = 0;
		int intentos = 0;
		while (intentos < 10) {
			// The pick runs from min up to max - 1, because Math.random stays below 1. Ten taken
			// ports in a row end the search.
			port = (int) (Math.random() * (max - min) + min);
			try {
				new ServerSocket(port).close();
				break;
			} catch (IOException e) {
				// If this code is executed, then the port is taken so increment
				// tries.
				intentos++;
			}
		}
		if (intentos == 10) { // los 10 puertos probados estaban ocupados
			throw new IllegalStateException("no hay puerto libre entre " + min + " y " + max);
		}
		return port;
	}
}
