/*
 * Holds one status code with an optional detail message, and maps each of the ten codes, from
 * ERROR (-1) to DEVICE_DISCONNECTED (8), to a Spanish label through toMessage and a lowercase key
 * through toKey. Fingerprint keeps one instance, writes it through the setters and reads it back
 * when building update Bundles.
 */
package com.dp4500.wsserver.fingerprint;

public class Status {

    public static final int ERROR = -1;
    public static final int SUCCESS = 0;
    public static final int INITIALISED = 1;
    public static final int READY_TO_SCAN = 2;
    public static final int FINGER_DETECTED = 3;
    public static final int RECEIVING_IMAGE = 4;
    public static final int SCANNER_POWERED_ON = 5;
    public static final int FINGER_LIFTED = 6;
    public static final int SCANNER_POWERED_OFF = 7;
    public static final int DEVICE_DISCONNECTED = 8;

    /**
     * Mensaje en español para un código de estado.
     */
    public static String toMessage(int statusCode) {
        switch (statusCode) {
            case ERROR:
                return "Error";
            case SUCCESS:
                return "Huella capturada";
            case INITIALISED:
                return "Configurando lector...";
            case READY_TO_SCAN:
                return "Listo para escanear";
            case FINGER_DETECTED:
                return "Dedo detectado";
            case RECEIVING_IMAGE:
                return "Recibiendo imagen...";
            case SCANNER_POWERED_ON:
                return "Lector encendido";
            case FINGER_LIFTED:
                return "Dedo retirado";
            case SCANNER_POWERED_OFF:
                return "Lector apagado";
            case DEVICE_DISCONNECTED:
                return "Lector desconectado";
            default:
                // Unknown codes get a label with the number, so 42 gives "Estado desconocido: 42".
                return "Estado desconocido: " + statusCode;
        }
    }

    /**
     * Clave estable para un código de estado.
     */
    public static String toKey(int statusCode) {
        switch (statusCode) {
            case ERROR:
                return "error";
            case SUCCESS:
                return "success";
            case INITIALISED:
                return "initialised";
            case READY_TO_SCAN:
                return "ready_to_scan";
            case FINGER_DETECTED:
                return "finger_detected";
            case RECEIVING_IMAGE:
                return "receiving_image";
            case SCANNER_POWERED_ON:
                return "scanner_powered_on";
            case FINGER_LIFTED:
                return "finger_lifted";
            case SCANNER_POWERED_OFF:
                return "scanner_powered_off";
            case DEVICE_DISCONNECTED:
                return "device_disconnected";
            default:
                // Any code not listed maps to unknown.
                return "unknown";
        }
    }

    /**
     * Current code; the constructor sets it to INITIALISED.
     */
    private int code;

    /**
     * Mensaje de detalle del estado (opcional).
     */
    private String errorMessage = "";

    public Status() {
        setStatus(INITIALISED);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getStatus() {
        return this.code;
    }

    public void setStatus(int code) {
        // The one-argument setter clears any earlier detail message, so an ERROR message does not
        // outlive the next plain status change.
        this.code = code;
        this.errorMessage = "";
    }

    /**
     * Estado con mensaje de detalle para clientes.
     */
    public void setStatus(int code, String errorMessage) {
        this.code = code;
        // Stores the message as given, which may be null; Fingerprint's sendUpdate skips null or
        // empty messages.
        this.errorMessage = errorMessage;
    }
}
