/*
 * Sustituto de ve.com.digitel.bssint.EnvironmentUtil: la libreria bssint del fabricante
 * no esta disponible. Lee los recursos del classpath.
 */
package ve.com.digitel.bssint;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class EnvironmentUtil {

	/**
	 * @return el archivo .properties del classpath como ResourceBundle
	 */
	public static ResourceBundle getResourceAsProperties(String recurso) throws IOException {
		InputStream in = abrir(recurso);
		try {
			return new PropertyResourceBundle(in);
		} finally {
			in.close();
		}
	}

	/**
	 * @return el texto (UTF-8) del recurso del classpath
	 */
	public static String getStringResource(String recurso) throws IOException {
		InputStream in = abrir(recurso);
		try {
			ByteArrayOutputStream texto = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				texto.write(buffer, 0, n);
			}
			return texto.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static InputStream abrir(String recurso) throws IOException {
		InputStream in = EnvironmentUtil.class.getClassLoader().getResourceAsStream(recurso);
		if (in == null) {
			throw new FileNotFoundException("No se encontro el recurso " + recurso);
		}
		return in;
	}
}
