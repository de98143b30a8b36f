// Stand-in: a small working replacement for the dating server (www.appserver.example,
// www.datingserver.example and www.citas.example, paths under /dating/), all in memory, on
// 127.0.0.1 port 80. stubs/hosts points the three names here; the tests and the start call iniciar().
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ServidorCitas {
	static final int MENSAJES_DIA = 20;
	static final long ACTIVO_MS = 10 * 60 * 1000;

	static class Usuario {
		int id;
		String codigo, pais, tipo, nombre, edad, observ, mapa, x, y, gcmid;
		byte[][] fotos = new byte[5][], miniaturas = new byte[5][];
		int[] rev = new int[5];
		long visto;
		boolean denunciado;
	}

	static class Mensaje {
		int de, para;
		String texto;
		long dia;
	}

	static HttpServer servidor;
	static final Map<Integer, Usuario> usuarios = new HashMap<>();
	static final List<Mensaje> mensajes = new ArrayList<>();
	static int ultimoId = 0;
	static final SecureRandom azar = new SecureRandom();

	public static synchronized void iniciar() throws IOException {
		if (servidor != null) return;
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		servidor.createContext("/dating/", ServidorCitas::atender);
		servidor.setExecutor(Executors.newCachedThreadPool());
		servidor.start();
	}

	// Empties the server between runs.
	public static synchronized void vaciar() {
		usuarios.clear();
		mensajes.clear();
	}

	// Takes the server off the network (a server that cannot be reached); iniciar() brings it back.
	public static synchronized void parar() {
		if (servidor != null) servidor.stop(0);
		servidor = null;
	}

	static void atender(HttpExchange ex) throws IOException {
		String ruta = ex.getRequestURI().getPath().substring("/dating/".length());
		int estado = 200;
		byte[] cuerpo;
		try {
			if (ruta.startsWith("usus/")) {
				cuerpo = foto(ruta.substring(5));
				if (cuerpo == null) {
					estado = 404;
					cuerpo = new byte[0];
				}
			}
			else {
				Map<String, byte[]> p = parametros(ex);
				String respuesta;
				synchronized (ServidorCitas.class) {
					respuesta = responder(ruta, p);
				}
				cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
				if (respuesta.isEmpty()) estado = 404;
			}
		}
		catch (RuntimeException e) {
			estado = 500;
			cuerpo = ("ANDROID:KO MOTIVO:" + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}

	static String responder(String ruta, Map<String, byte[]> p) {
		if (ruta.equals("guardarprimeravez.php")) {
			Usuario u = new Usuario();
			u.id = ++ultimoId;
			u.codigo = Long.toHexString(azar.nextLong() & Long.MAX_VALUE);
			datos(u, p);
			u.visto = System.currentTimeMillis();
			usuarios.put(u.id, u);
			return "ANDROID:OK NUEVOUSU:" + u.id + "-" + u.codigo + ";";
		}
		if (ruta.equals("obtenerusus.php")) return obtenerusus(p);

		Usuario u = usuarios.get(entero(texto(p, "idusu"), 0));
		if (u == null || !u.codigo.equals(texto(p, "codigo"))) {
			return ruta.endsWith(".php") ? "ANDROID:KO MOTIVO:USUARIO" : "";
		}
		switch (ruta) {
		case "guardarperfil.php":
			datos(u, p);
			for (int n = 1; n < 5; n++) {
				if (p.containsKey("foto" + n)) {
					u.fotos[n] = p.get("foto" + n);
					u.miniaturas[n] = reducir(u.fotos[n]);
					u.rev[n] = 0;
				}
				else if ("1".equals(texto(p, "foto" + n + "_elim"))) {
					u.fotos[n] = null;
					u.miniaturas[n] = null;
				}
			}
			u.denunciado = false;
			return "ANDROID:OK";
		case "guardargcmid.php":
			u.gcmid = texto(p, "gcmid");
			return "ANDROID:OK";
		case "enviarmensaje.php":
			Usuario dest = usuarios.get(entero(texto(p, "idusudest"), 0));
			if (dest == null) return "ANDROID:KO MOTIVO:NOUSU";
			long hoy = System.currentTimeMillis() / 86400000L;
			int enviados = 0;
			for (Mensaje m : mensajes) {
				if (m.de == u.id && m.dia == hoy) enviados++;
			}
			if (enviados >= MENSAJES_DIA) return "ANDROID:KO MOTIVO:DEMASIADOS";
			Mensaje m = new Mensaje();
			m.de = u.id;
			m.para = dest.id;
			m.texto = latin1(p, "m");
			m.dia = hoy;
			mensajes.add(m);
			return "ANDROID:OK";
		case "reportar.php":
			Usuario denunciado = usuarios.get(entero(texto(p, "idusudenunciado"), 0));
			if (denunciado == null) return "ANDROID:KO MOTIVO:NOUSU";
			denunciado.denunciado = true;
			return "ANDROID:OK";
		case "obtenerfotos.php":
			StringBuilder sb = new StringBuilder("ANDROID:OK FOTOS:");
			for (int n = 1; n < 5; n++) {
				sb.append(u.fotos[n] == null ? -1 : u.rev[n]).append(';');
			}
			return sb.toString();
		case "eliminarperfil.php":
			usuarios.remove(u.id);
			mensajes.removeIf(m2 -> m2.de == u.id || m2.para == u.id);
			return "ANDROID:OK";
		}
		return "";
	}

	static String obtenerusus(Map<String, byte[]> p) {
		int idusu = entero(texto(p, "idusu"), 0);
		Usuario yo = usuarios.get(idusu);
		if (yo != null) {
			yo.visto = System.currentTimeMillis();
			if (yo.denunciado && !p.containsKey("desdeperfil")) return "ANDROID:KO MOTIVO:INAPROPIADO";
		}
		double x = real(texto(p, "x")), y = real(texto(p, "y"));
		int idsolo = entero(texto(p, "idsolo"), 0);
		boolean favoritos = "1".equals(texto(p, "solofavoritos"));
		List<Usuario> lista = new ArrayList<>();
		for (Usuario u : usuarios.values()) {
			if (u.id == idusu) continue;
			// tipo 1 looks for a woman, 2 for a man: beside the country, only those of the other tipo
			if (idsolo != 0 ? u.id != idsolo : !u.pais.equals(texto(p, "pais")) || yo != null && u.tipo.equals(yo.tipo)) continue;
			if (favoritos && conversacion(idusu, u.id).isEmpty()) continue;
			lista.add(u);
		}
		lista.sort((a, b) -> Double.compare(distancia(x, y, a), distancia(x, y, b)));
		int desde = Math.max(entero(texto(p, "fila"), 1), 1) - 1;
		int hasta = Math.min(lista.size(), desde + entero(texto(p, "nmax"), 10));
		StringBuilder sb = new StringBuilder("ANDROID:OK RESULT:" + (hasta < lista.size() ? 1 : 0));
		long ahora = System.currentTimeMillis();
		for (int i = desde; i < hasta; i++) {
			Usuario u = lista.get(i);
			sb.append("@y@").append(u.id).append(';').append(u.nombre).append(';').append(u.edad).append(';')
					.append(Math.round(distancia(x, y, u))).append(';');
			for (int n = 1; n < 5; n++) {
				sb.append(u.fotos[n] == null ? 0 : n).append(';');
			}
			sb.append(u.observ).append(';').append(conversacion(idusu, u.id)).append(';')
					.append(ahora - u.visto < ACTIVO_MS ? 1 : 0).append(';');
		}
		return sb.toString();
	}

	// Messages between a and b, oldest first, as "senderId:text" joined by "@x@".
	static String conversacion(int a, int b) {
		StringBuilder sb = new StringBuilder();
		for (Mensaje m : mensajes) {
			if ((m.de == a && m.para == b) || (m.de == b && m.para == a)) {
				if (sb.length() > 0) sb.append("@x@");
				sb.append(m.de).append(':').append(m.texto);
			}
		}
		return sb.toString();
	}

	// Great-circle distance in metres between x,y (latitude, longitude) and the user's position.
	static double distancia(double lat1, double lon1, Usuario u) {
		double lat2 = Math.toRadians(real(u.x)), lon2 = Math.toRadians(real(u.y));
		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static void datos(Usuario u, Map<String, byte[]> p) {
		u.pais = texto(p, "pais");
		u.tipo = texto(p, "tipo");
		u.nombre = latin1(p, "nombre");
		u.edad = texto(p, "edad");
		u.observ = latin1(p, "observ");
		u.mapa = texto(p, "mapa");
		u.x = texto(p, "x");
		u.y = texto(p, "y");
	}

	// usus/<id>_<n>.jpg full size, usus/<id>_<n>_p.jpg reduced.
	static synchronized byte[] foto(String nombre) {
		Matcher m = Pattern.compile("(\\d+)_([1-4])(_p)?\\.jpg").matcher(nombre);
		if (!m.matches()) return null;
		Usuario u = usuarios.get(Integer.parseInt(m.group(1)));
		if (u == null) return null;
		int n = Integer.parseInt(m.group(2));
		return m.group(3) == null ? u.fotos[n] : u.miniaturas[n];
	}

	// The photo within 200x200, as JPEG.
	static byte[] reducir(byte[] jpeg) {
		try {
			BufferedImage im = ImageIO.read(new ByteArrayInputStream(jpeg));
			double escala = Math.min(1.0, 200.0 / Math.max(im.getWidth(), im.getHeight()));
			int w = Math.max(1, (int) Math.round(im.getWidth() * escala));
			int h = Math.max(1, (int) Math.round(im.getHeight() * escala));
			BufferedImage red = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			red.getGraphics().drawImage(im.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(red, "jpg", bos);
			return bos.toByteArray();
		}
		catch (IOException e) {
			throw new IllegalArgumentException("foto", e);
		}
	}

	static String texto(Map<String, byte[]> p, String nombre) {
		byte[] v = p.get(nombre);
		return v == null ? "" : new String(v, StandardCharsets.ISO_8859_1);
	}

	// Text fields come URL-encoded in ISO-8859-1.
	static String latin1(Map<String, byte[]> p, String nombre) {
		return URLDecoder.decode(texto(p, nombre), StandardCharsets.ISO_8859_1);
	}

	static int entero(String s, int defecto) {
		try {
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e) {
			return defecto;
		}
	}

	static double real(String s) {
		try {
			return Double.parseDouble(s);
		}
		catch (RuntimeException e) {
			return 0;
		}
	}

	// Query parameters of a GET, or the parts of a multipart POST.
	static Map<String, byte[]> parametros(HttpExchange ex) throws IOException {
		Map<String, byte[]> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String par : query.split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0) {
					p.put(par.substring(0, igual),
							URLDecoder.decode(par.substring(igual + 1), StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		}
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo == null || !tipo.contains("boundary=")) return p;
		byte[] cuerpo = ex.getRequestBody().readAllBytes();
		byte[] limite = ("--" + tipo.substring(tipo.indexOf("boundary=") + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		int i = buscar(cuerpo, limite, 0);
		while (i != -1) {
			int inicio = i + limite.length + 2;
			int fin = buscar(cuerpo, limite, inicio);
			if (fin == -1) break;
			int cabeceras = buscar(cuerpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
			String cab = new String(cuerpo, inicio, cabeceras - inicio, StandardCharsets.ISO_8859_1);
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(cab);
			if (m.find()) {
				byte[] valor = new byte[fin - 2 - (cabeceras + 4)];
				System.arraycopy(cuerpo, cabeceras + 4, valor, 0, valor.length);
				p.put(m.group(1), valor);
			}
			i = fin;
		}
		return p;
	}

	static int buscar(byte[] datos, byte[] patron, int desde) {
		for (int i = desde; i <= datos.length - patron.length; i++) {
			int j = 0;
			while (j < patron.length && datos[i + j] == patron[j]) j++;
			if (j == patron.length) return i;
		}
		return -1;
	}
}
