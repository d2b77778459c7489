package com.dp4500.wsserver.fingerprint;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;

/**
 * Formatos de captura y de plantilla usados con el U.are.U Java SDK.
 */
public final class FingerprintSdkConfig {

    /** Formato de la imagen capturada (ANSI 381). */
    public static final Fid.Format CAPTURE_FID_FORMAT = Fid.Format.ANSI_381_2004;

    /** Procesamiento de imagen aplicado en la captura. */
    public static final Reader.ImageProcessing CAPTURE_IMAGE_PROCESSING =
            Reader.ImageProcessing.IMG_PROC_DEFAULT;

    /** Formato de la plantilla FMD generada a partir de la captura. */
    public static final Fmd.Format TEMPLATE_FMD_FORMAT = Fmd.Format.ANSI_378_2004;

    /**
     * Constants only. The name of TEMPLATE_FMD_FORMAT is also sent to clients in every capture
     * bundle as "fmdFormat".
     */
    private FingerprintSdkConfig() {
    }
}
