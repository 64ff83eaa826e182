/*
 * Sustituto de ve.com.digitel.bssint.util.Fecha: la libreria bssint del fabricante
 * no esta disponible. El formato es un patron de java.text.SimpleDateFormat.
 */
package ve.com.digitel.bssint.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Fecha {

	public static String dateToString(Date fecha, String formato) {
		return new SimpleDateFormat(formato).format(fecha);
	}
}
