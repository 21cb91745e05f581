/*
 * Returns French text for a message code: code 1 has its own message, others a default.
 */
package org.torlavel.lecteurImpulsions;

public class Messages_fr {

    public static String getMessage(int val) {
        switch (val) {
            case 1:
                return ("Problème lors de la vérification de la licence, je m'arrête.");
        }
        return "Erreur par défaut";
    }
}
