/*
 * Tests object transfer over a loopback socket pair that is opened before each test and closed
 * after it. One group reads synchronously on the server end. Another group starts a listener
 * thread that feeds a queue and records the disconnected socket. The tests expect each frame to be
 * a four-byte little-endian length followed by serialized bytes.
 */
package conectividad;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StreamTest {
	private Socket cliente;
	private Socket servidor;
	/**
	 * Hands objects from the listener thread to the test thread.
	 */
	private final BlockingQueue<Object> recibidos = new LinkedBlockingQueue<>();
	/**
	 * Written by the listener thread and read only after join, which makes the write visible.
	 */
	private Socket desconectado;

	@Before
	public void conectar() throws Exception {
		// Port 0 picks any free port, and a backlog of 1 suffices for the single client.
		try (ServerSocket escucha = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			cliente = new Socket(InetAddress.getLoopbackAddress(), escucha.getLocalPort());
			servidor = escucha.accept();
		}
	}

	@After
	public void cerrar() throws Exception {
		cliente.close();
		servidor.close();
	}

	private Thread escuchar() {
		Thread lectura = Stream.listenSocket(servidor, new InputListener() {
			public void update(Object objeto) {
				recibidos.add(objeto);
			}

			public void disconnected(Socket socket, Exception e) {
				desconectado = socket;
			}
		});
		lectura.start();
		return lectura;
	}

	private Object siguiente() throws InterruptedException {
		// Returns null after five seconds, so a missing object fails the assertion instead of
		// hanging the test.
		return recibidos.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void enviaYRecibeEnOrden() throws Exception {
		Stream.sendObject(cliente, "hola");
		Stream.sendObject(cliente, Arrays.asList(1, 2));
		assertEquals("hola", Stream.receiveObject(servidor));
		assertEquals(Arrays.asList(1, 2), Stream.receiveObject(servidor));
	}

	@Test
	public void escuchaEntregaCadaObjetoYLaDesconexion() throws Exception {
		Thread lectura = escuchar();
		Stream.sendObject(cliente, "uno");
		Stream.sendObject(cliente, "dos");
		assertEquals("uno", siguiente());
		assertEquals("dos", siguiente());
		cliente.close();
		// Closing the client should make the listener report disconnection, close the server
		// socket and end its thread.
		lectura.join(5000);
		assertFalse(lectura.isAlive());
		assertSame(servidor, desconectado);
		assertTrue(servidor.isClosed());
	}

	@Test
	public void descartaObjetoDeClaseDesconocida() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(new Date());
		}
		// mismo largo de nombre, clase inexistente
		byte[] trama = new String(bytes.toByteArray(), ISO_8859_1)
				.replace("java.util.Date", "java.util.Datx").getBytes(ISO_8859_1);
		escuchar();
		for (int k = 0; k < 4; k++) {
			// write(int) keeps only the low byte, so shifting by 0, 8, 16 and 24 sends the length
			// least-significant byte first.
			cliente.getOutputStream().write(trama.length >> 8 * k);
		}
		cliente.getOutputStream().write(trama);
		Stream.sendObject(cliente, "despues");
		assertEquals("despues", siguiente());
	}

	@Test
	public void buscaPuertoLibreEnElRango() throws Exception {
		int puerto = Stream.findFreePort(40000, 40100);
		assertTrue(puerto >= 40000 && puerto < 40100);
		new ServerSocket(puerto).close();
	}
}
