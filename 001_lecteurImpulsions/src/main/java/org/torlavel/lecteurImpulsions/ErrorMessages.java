package org.torlavel.lecteurImpulsions;

/**
 * Provide error messages for logging.
 */
public class ErrorMessages {
	
	
	/**
	 * Gives a error message matching the requested code.
	 * @param code
	 * @return an error message
	 */
	public static String messageFor(int code) {
		String message;
		
		// Only code 1 has its own message; every other code gets the generic one.
		switch (code) {
			case 1:
				message = "Problème lors de la vérification de la licence, je m'arrête.";
				break;
			default:
				message = "Erreur par défaut";
		}
		
		return message;
	}
}
