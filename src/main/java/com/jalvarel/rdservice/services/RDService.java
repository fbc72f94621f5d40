/*
 * Bridges the app's RD service contract to the NBUidai native library, which it drives and also
 * serves as a callback target. initialize builds the service configuration, logs it and hands this
 * same object to NBUidai.initialize for all six callback arguments, so library logging, SafetyNet
 * checks, events, previews, face-capture requests and HTTP traffic all come back through methods
 * here. A capture request flows from PID options XML through the injected parser, is converted to
 * an NBUidaiCaptureInfo, is captured by the library as XML text and is deserialized into PidData.
 * Event, preview and face-capture callbacks are fanned out to the listeners gathered by subscribe.
 * HTTP traffic is carried out by sendReceive, which applies the proxy settings and the injected
 * trust manager.
 */
package com.jalvarel.rdservice.services;

import android.app.Application;
import android.util.Base64;

import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.ServiceConfig;
import com.jalvarel.rdservice.entities.Demo;
import com.jalvarel.rdservice.entities.DeviceInfo;
import com.jalvarel.rdservice.entities.KeepAliveInfo;
import com.jalvarel.rdservice.entities.PidData;
import com.jalvarel.rdservice.entities.PidOptions;
import com.jalvarel.rdservice.entities.ReInitInfo;
import com.jalvarel.rdservice.entities.ResetInfo;
import com.jalvarel.rdservice.entities.RotateKeysInfo;
import com.jalvarel.rdservice.exceptions.RDServiceCaptureException;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.IntUtils;
import com.jalvarel.rdservice.misc.StringUtils;
import com.jalvarel.rdservice.misc.ThreadUtils;
import com.jalvarel.rdservice.misc.XmlUtils;
import com.jalvarel.rdservice.settings.IAppSettings;
import com.jalvarel.uidai.NBUidai;
import com.jalvarel.uidai.NBUidaiBiometricPosition;
import com.jalvarel.uidai.NBUidaiBiometricTemplateFormat;
import com.jalvarel.uidai.NBUidaiCaptureInfo;
import com.jalvarel.uidai.NBUidaiDemographics;
import com.jalvarel.uidai.NBUidaiEnvironment;
import com.jalvarel.uidai.NBUidaiLibrary;
import com.jalvarel.uidai.NBUidaiPersonalAddress;
import com.jalvarel.uidai.NBUidaiPersonalFullAddress;
import com.jalvarel.uidai.NBUidaiPersonalInformation;
import com.jalvarel.uidai.NBUidaiPidFormat;
import com.jalvarel.uidai.NBUidaiReceivePacket;
import com.jalvarel.uidai.NBUidaiSafetyNetResponse;
import com.jalvarel.uidai.NBUidaiSendPacket;
import com.jalvarel.uidai.NBUidaiSendPacketHeader;
import com.jalvarel.uidai.NBUidaiSendPacketMethod;
import com.jalvarel.uidai.NBUidaiSendPacketProtocol;
import com.jalvarel.uidai.NBUidaiServiceInfo;
import com.jalvarel.uidai.NBUidaiStatus;
import com.jalvarel.uidai.event.NBUidaiCaptureFaceEvent;
import com.jalvarel.uidai.event.NBUidaiCaptureFaceListener;
import com.jalvarel.uidai.event.NBUidaiCheckSafetyNetEvent;
import com.jalvarel.uidai.event.NBUidaiCheckSafetyNetListener;
import com.jalvarel.uidai.event.NBUidaiEventEvent;
import com.jalvarel.uidai.event.NBUidaiEventListener;
import com.jalvarel.uidai.event.NBUidaiLogEvent;
import com.jalvarel.uidai.event.NBUidaiLogListener;
import com.jalvarel.uidai.event.NBUidaiPreviewEvent;
import com.jalvarel.uidai.event.NBUidaiPreviewListener;
import com.jalvarel.uidai.event.NBUidaiSendReceiveEvent;
import com.jalvarel.uidai.event.NBUidaiSendReceiveListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class RDService implements IRDService, NBUidaiSendReceiveListener, NBUidaiLogListener, NBUidaiEventListener, NBUidaiPreviewListener, NBUidaiCheckSafetyNetListener, NBUidaiCaptureFaceListener
{
    private Logger                 logger                = Log4jHelper.getLogger(RDService.class);
    private IPidOptionsParser      pidOptionsParser;
    private IPlatformService       platformService;
    private ISafetyNetService      safetyNetService;
    /**
     * Becomes the only trust manager in the SSLContext built for each HTTPS connection in
     * createConnection, so it decides which server certificates are accepted instead of the
     * platform default.
     */
    private X509TrustManager       certificateValidation;
    private Application            application;
    private IAppSettings           appSettings;
    /**
     * Subscriber lists filled by the subscribe overloads and walked by the matching callbacks.
     * Duplicates are kept, so a listener added twice is called twice per callback, and nothing in
     * this class removes entries.
     */
    private List<NBUidaiEventListener>        eventListeners        = new LinkedList<>();
    private List<NBUidaiPreviewListener>        previewListeners        = new LinkedList<>();
    private List<NBUidaiCaptureFaceListener>        faceCaptureListeners        = new LinkedList<>();

    /**
     * Only stores the injected collaborators; no library call happens until initialize.
     */
    @Inject
    public RDService(Application application, IPidOptionsParser pidOptionsParser, IPlatformService platformService, ISafetyNetService safetyNetService, X509TrustManager certificateValidation, IAppSettings appSettings)
    {
        this.application = application;
        this.pidOptionsParser = pidOptionsParser;
        this.platformService = platformService;
        this.safetyNetService = safetyNetService;
        this.certificateValidation = certificateValidation;
        this.appSettings = appSettings;
    }

    /**
     * Shares the instance lock with terminate, so an initialize and a terminate on this object
     * cannot interleave.
     */
    @Override
    public synchronized void initialize()
    {
        // Derived from the platform service and app settings; the same object is both logged below
        // and given to the library.
        NBUidaiServiceInfo serviceInfo = ServiceConfig.getServiceInfo(platformService, appSettings);

        logger.info(String.format("DP ID: %s", serviceInfo.getDpId()));
        logger.info(String.format("RDS ID: %s", serviceInfo.getRdsId()));
        logger.info(String.format("RDS version: %s", serviceInfo.getRdsVer()));
        logger.info(String.format("Native version: %s", NBUidaiLibrary.getVersion()));
        logger.info(String.format("Environment: %s", serviceInfo.getEnvironment()));
        logger.info(String.format("%s (%s/%s)", serviceInfo.getPlatformName(), serviceInfo.getPlatformVersion(), serviceInfo.getPlatformId()));
        logger.info(String.format("Info location: %s", serviceInfo.getPublicKeyFolder()));
        logger.info(String.format("InfoEx location: %s", serviceInfo.getPrivateKeyFolder()));
        logger.info(String.format("SPI enabled: %s", serviceInfo.isHasSpi()));
        logger.info(String.format("SPI settings: name=%s, awakePin=%d, resetPin=%d, csPin=%d, flags=%d", serviceInfo.getSpiName(), serviceInfo.getSpiAwakePin(), serviceInfo.getSpiResetPin(), serviceInfo.getSpiChipSelectPin(), serviceInfo.getSpiFlags()));

        // Passes this object six times, matching the six listener interfaces the class implements,
        // so every library callback lands on a method of this class.
        NBUidai.initialize(application, serviceInfo, this, this, this, this, this, this);
    }

    @Override
    public synchronized void terminate()
    {
        // While the library reports USED, waits once through ThreadUtils.sleep; status is not
        // checked again, so terminate goes ahead after that single wait whatever the status is
        // then.
        if(getStatus() == NBUidaiStatus.USED)
        {
            ThreadUtils.sleep();
        }

        // Skips the library call when it was never initialized, so terminate can be called before
        // initialize.
        if(getStatus() != NBUidaiStatus.NOT_INITIALIZED)
        {
            NBUidai.terminate();
        }
    }

    @Override
    public NBUidaiStatus getStatus()
    {
        return NBUidai.getStatus();
    }

    @Override
    public void subscribe(NBUidaiEventListener listener)
    {
        this.eventListeners.add(listener);
    }

    @Override
    public void subscribe(NBUidaiPreviewListener listener)
    {
        this.previewListeners.add(listener);
    }

    @Override
    public void subscribe(NBUidaiCaptureFaceListener listener)
    {
        this.faceCaptureListeners.add(listener);
    }

    @Override
    public ReInitInfo reInitialize()
    {
        logger.info("Re-initialize command received, issuing reset and keep-alive ...");

        // Java evaluates constructor arguments left to right, so the reset is always issued before
        // the keep-alive.
        return new ReInitInfo(reset(), keepAlive());
    }

    @Override
    public ResetInfo reset()
    {
        logger.info("Reset command received");

        NBUidai.reset();

        // The returned info object is built the same way whatever the library call did; failures
        // surface only as exceptions from NBUidai.reset.
        return new ResetInfo();
    }

    @Override
    public RotateKeysInfo rotateKeys()
    {
        logger.info("RotateKeys command received");

        NBUidai.rotateKeys();

        return new RotateKeysInfo();
    }

    @Override
    public KeepAliveInfo keepAlive()
    {
        logger.info("Keep-alive command received");

        NBUidai.keepAlive(true);

        return new KeepAliveInfo();
    }

    @Override
    public DeviceInfo getDeviceInfo()
    {
        // The library reports device information as XML text, which is mapped onto the DeviceInfo
        // entity.
        String deviceInfoStr = NBUidai.getDeviceInfo();

        return XmlUtils.deserialize(DeviceInfo.class, deviceInfoStr);
    }

    @Override
    public PidData capture(String pidXmlOpts)
    {
        // Parser exceptions, and RDServiceCaptureException from an unknown finger position during
        // conversion, propagate to the caller before the library is asked to capture.
        PidOptions pidOptions = pidOptionsParser.parse(pidXmlOpts);
        NBUidaiCaptureInfo captureInfo = pidOptionsToCaptureInfo(pidOptions);
        String pidDataStr = NBUidai.capture(captureInfo);

        return XmlUtils.deserialize(PidData.class, pidDataStr);
    }

    /**
     * Accepts only the exact codes P, PP and S, case-sensitive; any other string throws
     * IllegalArgumentException, and a null string throws NullPointerException from the string
     * switch.
     */
    private static NBUidaiEnvironment parseEnvironment(String environment)
    {
        switch (environment)
        {
            case "P":
                return NBUidaiEnvironment.PRODUCTION;

            case "PP":
                return NBUidaiEnvironment.PRE_PRODUCTION;

            case "S":
                return NBUidaiEnvironment.STAGING;
        }

        throw new IllegalArgumentException("Unknown environment");
    }

    /**
     * Matches exact, case-sensitive names only, with the caller having trimmed the text; an
     * unmatched name throws RDServiceCaptureException 170, and a null name throws
     * NullPointerException.
     */
    private static NBUidaiBiometricPosition parseFingerPosition(String position)
    {
        switch (position)
        {
            case "LEFT_INDEX":
                return NBUidaiBiometricPosition.LEFT_INDEX;

            case "LEFT_LITTLE":
                return NBUidaiBiometricPosition.LEFT_LITTLE;

            case "LEFT_MIDDLE":
                return NBUidaiBiometricPosition.LEFT_MIDDLE;

            case "LEFT_RING":
                return NBUidaiBiometricPosition.LEFT_RING;

            case "LEFT_THUMB":
                return NBUidaiBiometricPosition.LEFT_THUMB;

            case "RIGHT_INDEX":
                return NBUidaiBiometricPosition.RIGHT_INDEX;

            case "RIGHT_LITTLE":
                return NBUidaiBiometricPosition.RIGHT_LITTLE;

            case "RIGHT_MIDDLE":
                return NBUidaiBiometricPosition.RIGHT_MIDDLE;

            case "RIGHT_RING":
                return NBUidaiBiometricPosition.RIGHT_RING;

            case "RIGHT_THUMB":
                return NBUidaiBiometricPosition.RIGHT_THUMB;

            case "FACE":
                return NBUidaiBiometricPosition.FACE;

            case "UNKNOWN":
                return NBUidaiBiometricPosition.UNKNOWN;
        }

        throw new RDServiceCaptureException(170);
    }

    /**
     * A missing Demo still produces a demographics object, with all four parts null. A Pi, Pa or Pfa
     * that Demo lacks is null too.
     */
    private static NBUidaiDemographics demoToDemographics(Demo demo)
    {
        NBUidaiDemographics demographics;

        if(demo == null)
        {
            demographics = new NBUidaiDemographics(null, null, null, null);
        }
        else
        {
            // Each nested part is copied field by field into the library's own type, so the
            // library never holds the parsed entity objects.
            NBUidaiPersonalInformation pi = demo.getPi() == null ? null : new NBUidaiPersonalInformation(demo.getPi().getMatchStrategy(), demo.getPi().getName(), demo.getPi().getMatchNamePercentage(), demo.getPi().getLocalName(), demo.getPi().getMatchLocalNamePercentage(), demo.getPi().getGender(), demo.getPi().getDob(), demo.getPi().getDobt(), demo.getPi().getAge(), demo.getPi().getPhone(), demo.getPi().getEmail());
            NBUidaiPersonalAddress pa = demo.getPa() == null ? null : new NBUidaiPersonalAddress(demo.getPa().getMatchStrategy(), demo.getPa().getCareOf(), demo.getPa().getHouse(), demo.getPa().getStreet(), demo.getPa().getLandmark(), demo.getPa().getLocality(), demo.getPa().getCity(), demo.getPa().getPoName(), demo.getPa().getSubDistrict(), demo.getPa().getDistrict(), demo.getPa().getState(), demo.getPa().getPinCode(), demo.getPa().getCountry());
            NBUidaiPersonalFullAddress pfa = demo.getPfa() == null ? null : new NBUidaiPersonalFullAddress(demo.getPfa().getMatchStrategy(), demo.getPfa().getAddress(), demo.getPfa().getMatchAddressPercentage(), demo.getPfa().getLocalAddress(), demo.getPfa().getMatchLocalAddressPercentage());

            demographics = new NBUidaiDemographics(demo.getLang(), pi, pa, pfa);
        }

        return demographics;
    }

    private NBUidaiCaptureInfo pidOptionsToCaptureInfo(PidOptions pidOptions)
    {
        // Assumes getOpts() is non-null; every remaining setting below is read from it.
        NBUidaiEnvironment environment = parseEnvironment(pidOptions.getOpts().getEnvironment());
        NBUidaiDemographics demographics = demoToDemographics(pidOptions.getDemo());
        String pidVersion = pidOptions.getOpts().getPidVersion();
        // The format text is parsed to an integer first and then mapped to the library's PID
        // format through NBUidaiPidFormat.get.
        NBUidaiPidFormat pidFormat = NBUidaiPidFormat.get(IntUtils.parse(pidOptions.getOpts().getFormat()));
        int timeout = IntUtils.parse(pidOptions.getOpts().getTimeout());
        int fingerCount = IntUtils.parse(pidOptions.getOpts().getFingerCount());

        NBUidaiBiometricTemplateFormat fingerTemplateFormat;

        // Only a finger type of exactly 1 selects FIR; every other parsed value, 0 included,
        // selects FMR.
        if(IntUtils.parse(pidOptions.getOpts().getFingerType()) == 1)
        {
            fingerTemplateFormat = NBUidaiBiometricTemplateFormat.FIR;
        }
        else
        {
            fingerTemplateFormat = NBUidaiBiometricTemplateFormat.FMR;
        }

        // Sized by the requested finger count, not by the number of positions supplied; a negative
        // count throws NegativeArraySizeException here.
        NBUidaiBiometricPosition[] fingers = new NBUidaiBiometricPosition[fingerCount];

        // A null or empty position list yields an empty array, so every slot later falls back to
        // UNKNOWN.
        String[] fingerPositions = StringUtils.isNullOrEmpty(pidOptions.getOpts().getPosh()) ?
                new String[0] :
                pidOptions.getOpts().getPosh().split(",");

        int fingerPositionIndex = 0;

        // Positions are consumed in order by a cursor separate from the slot index. Example:
        // finger count 3 with positions "FACE, LEFT_INDEX ,RIGHT_THUMB" gives slot 0 LEFT_INDEX
        // (FACE skipped, cursor now 2), slot 1 RIGHT_THUMB, slot 2 UNKNOWN because the cursor has
        // run past the list. Positions beyond the finger count are never read.
        for (int i = 0; i < fingerCount; i += 1)
        {
            NBUidaiBiometricPosition position;

            // FACE entries are skipped; missing positions default to UNKNOWN
            do
            {
                if(fingerPositions.length > fingerPositionIndex)
                {
                    position = parseFingerPosition(fingerPositions[fingerPositionIndex].trim());
                }
                else
                {
                    position = NBUidaiBiometricPosition.UNKNOWN;
                }

                // The cursor advances even for a FACE entry, and once the list is exhausted
                // UNKNOWN ends the inner loop, so it always terminates.
                fingerPositionIndex += 1;
            } while(position == NBUidaiBiometricPosition.FACE);

            fingers[i] = position;
        }

        // The face count comes from the photo count, and the face template format is fixed at FID
        // whatever the options say.
        int faceCount = IntUtils.parse(pidOptions.getOpts().getPhotoCount());
        NBUidaiBiometricTemplateFormat faceTemplateFormat = NBUidaiBiometricTemplateFormat.FID;

        // The wadh and otp values are passed to the library exactly as they appear in the options.
        return new NBUidaiCaptureInfo(environment, demographics, pidVersion, timeout, fingers, fingerTemplateFormat, faceCount, faceTemplateFormat, pidFormat, pidOptions.getOpts().getWadh(), pidOptions.getOpts().getOtp());
    }

    @Override
    public void log(NBUidaiLogEvent event)
    {
        // Maps each library log type to the matching log4j level; UNKNOWN is logged at error
        // level.
        switch (event.getLogType())
        {
            case DEBUG:
                logger.debug(event.getLogMessage());
                break;

            case ERROR:
                logger.error(event.getLogMessage());
                break;

            case INFORMATION:
                logger.info (event.getLogMessage());
                break;

            case WARNING:
                logger.warn (event.getLogMessage());
                break;

            case UNKNOWN:
                logger.error (event.getLogMessage());
                break;
        }
    }

    @Override
    public void check(NBUidaiCheckSafetyNetEvent event)
    {
        // The token is written to the info log before decoding.
        logger.info(String.format("Check SafetyNet received: %s", event.getToken()));

        // The token arrives as Base64 text. The decoded bytes go to attestation, and its result is
        // handed back on the event.
        NBUidaiSafetyNetResponse result = safetyNetService.attest(Base64.decode(event.getToken(), Base64.DEFAULT));
        event.setResponse(result);
    }

    @Override
    public void event(NBUidaiEventEvent event)
    {
        logger.info(String.format("Event received: %s", event.getEventType()));

        // Listeners run one after another in subscription order on the thread that made the
        // callback; an exception from one stops the rest and propagates back into the library.
        for(NBUidaiEventListener listener : eventListeners)
        {
            listener.event(event);
        }
    }

    @Override
    public void preview(NBUidaiPreviewEvent event)
    {
        logger.info("Preview received");

        // Same fan-out as event: subscription order, same thread, and the first exception stops
        // the remaining listeners.
        for(NBUidaiPreviewListener listener : previewListeners)
        {
            listener.preview(event);
        }
    }

    @Override
    public void captureFace(NBUidaiCaptureFaceEvent event)
    {
        logger.info("Face capture request received");

        // Each subscriber receives the same event object in turn, so a value one listener sets on
        // it is visible to the listeners after it.
        for(NBUidaiCaptureFaceListener listener : faceCaptureListeners)
        {
            listener.captureFace(event);
        }
    }

    private HttpURLConnection createConnection(URL url)
    {
        try
        {
            HttpURLConnection connection;

            // With the proxy setting off, the connection uses the platform's default proxy
            // selection.
            if(appSettings.getUseProxy())
            {
                final String username = appSettings.getProxyUserName();
                final String password = appSettings.getProxyPassword();

                // An authenticator is installed only when a proxy user name is set; otherwise
                // whatever default authenticator already exists stays in place.
                if(!StringUtils.isNullOrEmpty(username))
                {
                    Authenticator authenticator = new Authenticator()
                    {
                        @Override
                        public PasswordAuthentication getPasswordAuthentication()
                        {
                            // A null password becomes a null character array rather than an empty
                            // one.
                            return (new PasswordAuthentication(username, (password != null ? password.toCharArray() : null)));
                        }
                    };

                    // Authenticator.setDefault is process-wide, so these credentials stay
                    // installed for every later connection in the process, not only this one.
                    Authenticator.setDefault(authenticator);
                }

                Proxy proxy = new Proxy(appSettings.getProxyType(), new InetSocketAddress(appSettings.getProxyHost(), appSettings.getProxyPort()));

                connection = (HttpURLConnection)url.openConnection(proxy);
            }
            else
            {
                connection = (HttpURLConnection)url.openConnection();
            }

            // Plain HTTP connections are returned without any TLS change; only HTTPS connections
            // get the custom socket factory.
            if(connection instanceof HttpsURLConnection)
            {
                // A fresh TLS context is built for every HTTPS connection, each trusting only the
                // injected trust manager, with default key managers and default randomness.
                SSLContext sslContext = SSLContext.getInstance("TLS");

                sslContext.init(null, getTrustManagers(certificateValidation), null);

                ((HttpsURLConnection)connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }

            return connection;
        }
        catch (Throwable e)
        {
            // Every failure, checked or not, is rethrown unchecked with its message and cause
            // kept, so callers see a RuntimeException.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the single injected manager in the array form SSLContext.init expects; the body itself
     * throws neither declared exception.
     */
    private static TrustManager[] getTrustManagers(X509TrustManager certificateValidation) throws KeyStoreException, NoSuchAlgorithmException
    {
        return new TrustManager[] { certificateValidation };
    }

    private NBUidaiReceivePacket sendReceive(HttpURLConnection connection) throws IOException
    {
        // Asking for the response code sends the request if it has not gone out yet, so the
        // headers and body must already be written.
        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();
        String responseContentType = connection.getContentType();
        InputStream responseInputStream;

        // Only status 200 reads the normal stream; any other code, including other 2xx codes such
        // as 201, reads the error stream.
        if(responseCode == HttpURLConnection.HTTP_OK)
        {
            responseInputStream =  connection.getInputStream();
        }
        else
        {
            responseInputStream = connection.getErrorStream();
        }

        DataInputStream dataReader = null;

        try
        {
            byte [] byteChunk = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // getErrorStream may return null when the server sent no error body; the packet then
            // carries an empty byte array rather than null.
            if(responseInputStream != null)
            {
                dataReader = new DataInputStream(responseInputStream);

                int n;

                // Copies the body in 4096-byte chunks until the stream reports its end.
                while ((n = dataReader.read(byteChunk)) > 0)
                {
                    baos.write(byteChunk, 0, n);
                }
            }

            return new NBUidaiReceivePacket(responseCode, responseMessage, responseContentType, baos.toByteArray());
        }
        finally
        {
            // Closes the body stream only; the connection itself is disconnected by the public
            // sendReceive.
            if(dataReader != null)
            {
                dataReader.close();
            }
        }
    }

    @Override
    public void sendReceive(NBUidaiSendReceiveEvent event)
    {
        HttpURLConnection connection = null;
        DataOutputStream dataWriter = null;

        try
        {
            NBUidaiSendPacket sendPacket = event.getSendPacket();

            // The URL is built from the packet's protocol, host and path with no explicit port, so
            // the protocol's default port applies unless the host text says otherwise.
            URL url = new URL(sendPacket.getProtocol() == NBUidaiSendPacketProtocol.HTTPS ? "https" : "http", sendPacket.getHost(), sendPacket.getPath());

            connection = createConnection(url);

            // Packet headers are set first, so the Content-Type set later for PUT and POST
            // replaces any header of the same name taken from the packet.
            for(NBUidaiSendPacketHeader header : sendPacket.getHeaders())
            {
                connection.setRequestProperty(header.getName(), header.getValue());
            }

            connection.setUseCaches(false);
            // Output is enabled for every method except GET, matching the switch below, where only
            // PUT and POST write a body.
            connection.setDoOutput(sendPacket.getMethod() != NBUidaiSendPacketMethod.GET);

            switch(sendPacket.getMethod())
            {
                case PUT:
                case POST:
                    connection.setRequestMethod(sendPacket.getMethod() == NBUidaiSendPacketMethod.POST ? "POST" : "PUT");
                    connection.setRequestProperty("Content-Type", sendPacket.getContentType());

                    // Opening the output stream opens the connection; a null or empty body sends
                    // nothing but still sends the request with Content-Type.
                    dataWriter = new DataOutputStream(connection.getOutputStream());

                    if ((sendPacket.getData() != null) && (sendPacket.getData().length > 0))
                    {
                        dataWriter.write(sendPacket.getData(), 0, sendPacket.getData().length);
                    }

                    // The writer is closed here and nulled so the finally block does not close it
                    // a second time.
                    dataWriter.close();
                    dataWriter = null;

                    break;

                case GET:
                    connection.setRequestMethod("GET");

                    break;

                default:
                    // Any other method value lands in the general Throwable branch below and is
                    // rethrown as a RuntimeException.
                    throw new IllegalArgumentException();
            }

            // The response is handed back to the library by setting it on the event rather than by
            // a return value.
            event.setReceivePacket(sendReceive(connection));
        }
        catch (IOException e)
        {
            logger.error(String.format("Send/Receive (IO): %s", e.getMessage()), e);

            // IO failures are logged with their details, but the rethrown message is the app's
            // no-internet string resource, with the original exception kept as the cause.
            throw new RuntimeException(application.getString(R.string.exception_no_internet), e);
        }
        catch (Throwable e)
        {
            logger.error(String.format("Send/Receive: %s", e.getMessage()), e);

            throw new RuntimeException(e.getMessage(), e);
        }
        finally
        {
            // Cleanup runs on success and failure alike; if it throws, that exception replaces
            // whichever one the try block was propagating.
            try
            {
                if(dataWriter != null)
                {
                    dataWriter.close();
                }

                if(connection != null)
                {
                    connection.disconnect();
                }
            }
            catch (Throwable e)
            {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }
}
