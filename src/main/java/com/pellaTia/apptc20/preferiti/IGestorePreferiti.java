package com.pellaTia.apptc20.preferiti;

import java.util.Set;

/**
 * Archivio dei preferiti dell'utente, tenuto sul dispositivo.
 */
public interface IGestorePreferiti {

	/**
	 * @return gli id dei preferiti salvati (insieme vuoto se non ce ne sono)
	 */
	Set<String> getListaIdRelazioniPreferite();
}
