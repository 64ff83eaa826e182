-- Recargas web de lineas GSM: una fila por recarga, con una tarjeta cada una
CREATE TABLE IF NOT EXISTS recargas (
	id SERIAL PRIMARY KEY,
	gsm VARCHAR(20) NOT NULL,
	canal VARCHAR(50) NOT NULL,
	exitosa BOOLEAN NOT NULL,
	-- valor de la tarjeta en Bs.F.
	monto INTEGER NOT NULL,
	tipo_tarjeta VARCHAR(50) NOT NULL,
	categoria VARCHAR(50) NOT NULL,
	fecha TIMESTAMP NOT NULL DEFAULT now()
);
