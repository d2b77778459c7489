// Stand-in for the U.are.U reader SDK (com.digitalpersona.uareu), which no registry serves.
// Templates are made by SourceAFIS.
package com.digitalpersona.uareu;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

/** Turns captured images into templates. */
public class Engine {

    Engine() {
    }

    /** Extracts the minutiae of the image's first view as an ANSI INCITS 378-2004 record. */
    public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
        Fid.Fiv view = fid.getViews()[0];
        try {
            FingerprintImage image = new FingerprintImage(view.getWidth(), view.getHeight(),
                    view.getImageData(), new FingerprintImageOptions().dpi(fid.getDpi()));
            return new Fmd(FingerprintCompatibility.exportTemplates(
                    TemplateFormat.ANSI_378_2004, new FingerprintTemplate(image)));
        } catch (RuntimeException e) {
            throw new UareUException("CreateFmd: " + e.getMessage(), e);
        }
    }
}
