/*
 * Sustituto de ve.com.digitel.bssint.util.Fecha: la libreria bssint del fabricante
 * no esta disponible. Formatos como "DD/MM/YYYY" y "HH:MM:SS", donde MM detras de la hora
 * son los minutos.
 */
package ve.com.digitel.bssint.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Fecha {

	public static String dateToString(Date fecha, String formato) {
		String patron = formato.replace("HH:MM", "HH:mm").replace("YYYY", "yyyy").replace("DD", "dd")
				.replace("SS", "ss");
		return new SimpleDateFormat(patron).format(fecha);
	}
}
