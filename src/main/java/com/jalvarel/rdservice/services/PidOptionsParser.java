package com.jalvarel.rdservice.services;

import com.jalvarel.rdservice.entities.Opts;
import com.jalvarel.rdservice.entities.PidOptions;
import com.jalvarel.rdservice.exceptions.RDServiceCaptureException;
import com.jalvarel.rdservice.misc.IntUtils;
import com.jalvarel.rdservice.misc.StringUtils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * A {@link IPidOptionsParser} implementation
 *
 */
public class PidOptionsParser implements IPidOptionsParser {
    private static final String PID_OPTIONS_VERSION_SUPPORTED = "1.0";

    @Override
    public PidOptions parse(String pidOptions) {
        try {
            Serializer serializer = new Persister();
            PidOptions pdOpts = serializer.read(PidOptions.class, pidOptions);
            if (StringUtils.isNullOrEmpty(pdOpts.getVersion()) || !pdOpts.getVersion().equals(PID_OPTIONS_VERSION_SUPPORTED)) {
                throw new RDServiceCaptureException(100, "PidOptions version is either not specified or not supported");
            }

            Opts opts = pdOpts.getOpts();
            if (StringUtils.isNullOrEmpty(opts.getPidVersion())) {
                throw new RDServiceCaptureException(150);
            }

            if (StringUtils.isNullOrEmpty(opts.getFormat()) || !IntUtils.isParsable(pdOpts.getOpts().getFormat())) {
                throw new RDServiceCaptureException(190);
            }
            if (StringUtils.isNullOrEmpty(opts.getTimeout()) || !IntUtils.isParsable(opts.getTimeout()) || IntUtils.parse(opts.getTimeout()) <= 0) {
                throw new RDServiceCaptureException(160);
            }

            int temp;
            if (StringUtils.isNullOrEmpty(opts.getFingerCount()) || !IntUtils.isParsable(opts.getFingerCount()) || (temp = IntUtils.parse(opts.getFingerCount())) < 0 || temp > 10) {
                throw new RDServiceCaptureException(120);
            }
            if (StringUtils.isNullOrEmpty(opts.getFingerType()) || !IntUtils.isParsable(opts.getFingerType()) || (temp = IntUtils.parse(opts.getFingerType())) < 0 || temp > 1) {
                throw new RDServiceCaptureException(110);
            }

            if (StringUtils.isNullOrEmpty(opts.getIrisCount()) || !IntUtils.isParsable(opts.getIrisCount()) || (temp = IntUtils.parse(opts.getIrisCount())) < 0 || temp > 2) {
                throw new RDServiceCaptureException(140);
            }
            // Iris capture is not supported
            if (temp > 0) {
                throw new RDServiceCaptureException(760);
            }
            if (StringUtils.isNullOrEmpty(opts.getIrisType()) || !IntUtils.isParsable(opts.getIrisType()) || IntUtils.parse(opts.getIrisType()) != 0) {
                throw new RDServiceCaptureException(130);
            }
            if (StringUtils.isNullOrEmpty(opts.getPhotoCount()) || !IntUtils.isParsable(opts.getPhotoCount()) || (temp = IntUtils.parse(opts.getPhotoCount())) < 0 || temp > 1) {
                throw new RDServiceCaptureException(100);
            }
            if (StringUtils.isNullOrEmpty(opts.getPhotoType()) || !IntUtils.isParsable(opts.getPhotoType()) || IntUtils.parse(opts.getPhotoType()) != 0) {
                throw new RDServiceCaptureException(100);
            }

            return pdOpts;
        } catch (RDServiceCaptureException ce) {
            throw ce;
        } catch (Throwable th) {
            throw new RDServiceCaptureException(100, th);
        }
    }
}
