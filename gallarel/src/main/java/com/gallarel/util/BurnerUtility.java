/*
 * Finds optical drives that can burn a given media type and reads drive speeds and disc type,
 * along two separate paths. One uses the JStarBurn library: attachToDevice turns a DeviceInfo,
 * such as one returned by findRecorders, into a JStarBurnBurnerGrabber, and the speed and media
 * queries all work on that grabber's disc information. The other, for Mac, runs the drutil command
 * with XML output and parses it with JDOM. getMacRecorders wraps each listed device in a
 * MacRecorder, whose status and speed methods run drutil again on every call, naming the drive by
 * its product.
 */
package com.gallarel.util;

import com.rocketdivision.jstarburn.DeviceInfo;
import com.rocketdivision.jstarburn.DiscInfo;
import com.rocketdivision.jstarburn.JStarBurnBurnerGrabber;
import com.rocketdivision.jstarburn.JStarBurnCallBack;
import com.rocketdivision.jstarburn.JStarBurnException;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Retrieves CD or DVD burner info supported by JStarBurn.
 */
public class BurnerUtility
{
    static Logger logger = Logger.getLogger(BurnerUtility.class);

    /**
     * Chooses which write capability findRecorders tests and, through getMediaType, which 1x
     * divisor getSpeedXFromKbps applies.
     */
    public static enum OPTICAL_MEDIA_TYPE
    {
        CD, 
        DVD,
        BLURAY
    }
    public static enum PROJECT_TYPE
    {
        INTERACTIVE,
        DVD
    }
    /**
     * Passed as the progress argument of each ShellUtil.execCommand call in this class.
     */
    public static int PROGRESS_NONE = 0;

    public static String ERASE_DISC_KEY = "eraseDiscKey";
    public static String PROJECT_TYPE_KEY = "projectTypeKey";


    /**
     * Returns the list from scanDevices itself, pruned in place to devices that can write the
     * given media: CD needs isCDRWrite, DVD needs isDVDRWrite or isDVDPLUSRWrite, and Blu-ray
     * needs isBDRWrite. A null type throws NullPointerException at the switch.
     */
    public static List<DeviceInfo> findRecorders(OPTICAL_MEDIA_TYPE type)
        throws JStarBurnException
    {
        logger.debug("Looking for optical devices...");
        List<DeviceInfo> deviceList = JStarBurnBurnerGrabber.scanDevices();
        Iterator<DeviceInfo> devices = deviceList.iterator();
        while(devices.hasNext())
        {
            DeviceInfo device = devices.next();
            boolean burner = false;
            switch(type)
            {
            case CD:
                burner = device.isCDRWrite();
                break;
            case DVD:
                burner = device.isDVDRWrite() || device.isDVDPLUSRWrite();
                break;
            case BLURAY:
                burner = device.isBDRWrite();
                break;
            }
            if(logger.isDebugEnabled())
            {
                logger.debug(
                    "Found device: " + 
                    device.getDeviceName() + " " +
                    device.getProductId() + " " +
                    (burner ? "burner" : "reader")  + "\n");

                logger.debug("Revision " + device.getProductRevisionLevel());
            }
            // Removing through the iterator is what lets entries be dropped during the walk; every
            // device is logged before this check, so readers appear in the log too.
            if( !burner )
            {
                devices.remove();
            }
        }
        
        return deviceList;
    }

    /**
     * Wraps each infofordevice child of the drutil info root in a MacRecorder. No output gives an
     * empty list, and a JDOMException is logged; since parsing fails before the loop, that list is
     * empty too.
     */
    public static List<MacRecorder> getMacRecorders(OPTICAL_MEDIA_TYPE mediaType)
    {
        ArrayList<MacRecorder> recorders = new ArrayList<MacRecorder>();
        String[] cmdArray = new String[] {DRUTIL, "info", "-xml"};
        StringBuffer output = new StringBuffer();
        ShellUtil.execCommand(cmdArray, output, null, null, PROGRESS_NONE, false);
        if(output != null && output.length() > 0)
        {
            try
            {
                BufferedReader reader = 
                    new BufferedReader(new StringReader(output.toString()));
    
                SAXBuilder builder = new SAXBuilder();
                // External general and parameter entities are turned off, so the parser works only
                // from the text drutil printed.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = builder.build(reader);
                List deviceList = doc.getRootElement().getChildren("infofordevice");

                Iterator<Element> devices = deviceList.iterator();
                while(devices.hasNext())
                {
                    Element device = devices.next();
                    recorders.add(new MacRecorder(device));
                }
            }
            catch(JDOMException ex)
            {
                logger.error(ex);
            }
        }
        return recorders;
    }

    public static void ejectDisc(JStarBurnBurnerGrabber burner) throws JStarBurnException
    {
        burner.ejectDisc();
    }
    
    /**
     * Ejects the tray through drutil, picking the drive by its product name, the same key
     * getStatusDocument uses.
     */
    public static void ejectDisc(MacRecorder recorder)
    {
        StringBuffer output = new StringBuffer();
        String[] cmdArray = 
            new String[] 
            {
                DRUTIL, "-drive", recorder.getProduct(), "tray", "eject"
            };
        
         ShellUtil.execCommand(cmdArray, output, null, null, PROGRESS_NONE, false);
    }

    public static JStarBurnBurnerGrabber attachToDevice(DeviceInfo device)
        throws JStarBurnException
    {
        return attachToDevice(device, null);
    }

    /**
     * Builds the grabber in the form the transport read back takes: transport 1 by port, bus,
     * target and LUN, and transports 2 and 3 by device name. For any other value read back, no
     * grabber is built and null is returned. The callback, null from the one-argument overload,
     * goes to the grabber unchanged.
     */
    public static JStarBurnBurnerGrabber attachToDevice(DeviceInfo device, JStarBurnCallBack callback)
        throws JStarBurnException
    {
        // select the SCSI transport, then attach in the way that transport expects
        JStarBurnBurnerGrabber.setSCSITransport(3); 
        int SCSITransport = 0;
        SCSITransport = JStarBurnBurnerGrabber.getSCSITransport();
        JStarBurnBurnerGrabber burner = null;
        switch(SCSITransport)
        {
        case 1: 
            // transport addressed by port, bus, target and LUN
            burner = new JStarBurnBurnerGrabber(
                device.getPortId(),  device.getBusId(), 
                device.getTargetId(), device.getLUN(), callback);
            break;
        case 2:
        case 3:
            // transports addressed by device name
            burner = 
                new JStarBurnBurnerGrabber(device.getDeviceName(), callback);

            break;               
        }
        return burner;
    }

    /**
     * With no disc (type 14) the list holds only the drive's maximum write speed. Otherwise it
     * holds every speed the disc reports, in the reverse of the order getWriteSpeeds gives.
     */
    public static List<Integer> getAvailableSpeedsInKbps(JStarBurnBurnerGrabber burner)
        throws JStarBurnException
    {
        DiscInfo discInfo = burner.getDiscInformation();
        
        List<Integer> speeds = new ArrayList<Integer>();
        int max = burner.getMaxWriteSpeed();
        logger.debug("Max write speed in kbps " + max);

        if(discInfo.getType() == 14) // no disc
        {
            logger.debug("No media in drive");
            speeds.add(max);
        }
        else
        {
            List<DiscInfo.RWSpeed> writeSpeeds = discInfo.getWriteSpeeds();
            for (DiscInfo.RWSpeed nextSpeed : writeSpeeds)
            {
                speeds.add(nextSpeed.speedInKBps);
            }
            Collections.reverse(speeds);
        }
        return speeds;
    }

    /**
     * Divides by the 1x rate for the media getMediaType reports, using integer division, so
     * fractions are dropped: 11080 on DVD gives 11080/1385 = 8, and 4000 on Blu-ray gives 0. With
     * no disc, getMediaType answers CD, so the 176 divisor applies.
     */
    public static int getSpeedXFromKbps(JStarBurnBurnerGrabber burner, int speedInKbps)
        throws JStarBurnException
    {
        int speedX = 0;
        OPTICAL_MEDIA_TYPE mediaType = getMediaType(burner);
        if(mediaType == OPTICAL_MEDIA_TYPE.BLURAY)
        {
            speedX = speedInKbps/4495;    // from kbps to 1x BD-R speed
        }
        else if(mediaType == OPTICAL_MEDIA_TYPE.DVD)
        {
            speedX = speedInKbps/1385;    // from kbps to 1x DVD-R speed
        }
        else
        {
            speedX = speedInKbps/176;    // from kbps to 1x CD-R speed
        }
        return speedX;
    }

    /**
     * Starts from DVD and overrides it only for the listed codes, so any code not named here is
     * reported as DVD; the no-disc code is grouped with CD.
     */
    public static OPTICAL_MEDIA_TYPE getMediaType(JStarBurnBurnerGrabber burner) 
        throws JStarBurnException
    {
        OPTICAL_MEDIA_TYPE mediaType = OPTICAL_MEDIA_TYPE.DVD;
        DiscInfo discInfo = burner.getDiscInformation();
        int discType = discInfo.getType();
        if (discType == 18 ||  // Blu-ray disc types
            discType == 19)
        {
            mediaType = OPTICAL_MEDIA_TYPE.BLURAY;
        }
        else if (discType == 14 ||  // no disc
            discType == 2 ||  // CD disc types
            discType == 3 ||
            discType == 11 ||
            discType == 12 )
        {
            mediaType = OPTICAL_MEDIA_TYPE.CD;
        }
        return mediaType;
    }

    /**
     * Each getter walks fixed child names. JDOM getChild returns null for an absent child, so a
     * missing element ends in NullPointerException rather than a null result.
     */
    public static class MacRecorder
    {
        private Element infoForDevice;
        
        public MacRecorder(Element info)
        {
            infoForDevice = info;
        }
        public String getIOPath()
        {
            Element deviceInfo = infoForDevice.getChild("deviceInfo");
            return deviceInfo.getChildTextTrim("ioRegistryEntryPath");
        }
        public String getName()
        {
            Element device = infoForDevice.getChild("device");
            return device.getAttributeValue("name");
        }
        /**
         * Every drutil -drive argument in this class uses this product name to pick the drive.
         */
        public String getProduct()
        {
            Element product = infoForDevice.getChild("device").getChild("product");
            return product.getAttributeValue("name");
        }
        public String getLocation()
        {
            Element deviceInfo = infoForDevice.getChild("deviceInfo");
            return deviceInfo.getChild("interconnectLocation").getAttributeValue("value");
        }
        /**
         * Runs drutil status -xml on each call and returns null when there is no output or it
         * fails to parse; the parse error is logged.
         */
        public Document getStatusDocument()
        {
            Document doc = null;
            String[] cmdArray = 
                new String[] {DRUTIL, "-drive", getProduct(), "status", "-xml"};
            StringBuffer output = new StringBuffer();
            ShellUtil.execCommand(cmdArray, output, null, null, PROGRESS_NONE, false);
            if(output != null && output.length() > 0)
            {
                try
                {
                    BufferedReader reader = 
                        new BufferedReader(new StringReader(output.toString()));
        
                    SAXBuilder builder = new SAXBuilder();
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    doc = builder.build(reader);
                }
                catch(JDOMException ex)
                {
                    logger.error(ex);
                }
            }
            return doc;
        }
        /**
         * Walks statusfordevice, then deviceStatus, and returns its mediaInfo child. That child is
         * null when the drive reports none, and getWriteSpeeds relies on that.
         */
        public Element getMediaInfo(Document statusDoc)
            throws NullPointerException
        {
            if(statusDoc == null)
                throw new NullPointerException("statusDoc cannot be null");
    
                Element deviceStatus = statusDoc.getRootElement().
                    getChild("statusfordevice").getChild("deviceStatus");
            Element mediaInfo = deviceStatus.getChild("mediaInfo");
            return(mediaInfo);
        }
        /**
         * Each entry is a pair: the burnSpeed value attribute, then its X factor. A missing status
         * gives an empty list, and no mediaInfo gives one pair, 0 and 0x. DVD media reads
         * dvdXFactor and any other class reads cdXFactor. Pairs come out in reverse document
         * order, and media with no burnSpeed yields a single empty inner list.
         */
        public ArrayList<ArrayList<String>> getWriteSpeeds()
        {
            ArrayList<ArrayList<String>> speeds = new ArrayList<ArrayList<String>>();
            Document doc = getStatusDocument();
            if(doc != null)
            {
                Element mediaInfo = getMediaInfo(doc);
                if(mediaInfo == null)
                {
                    ArrayList<String> speed = new ArrayList<String>();
                    speed.add("0");
                    speed.add("0x");
                    speeds.add(speed);
                }
                else
                {
                    String xFactorName = "cdXFactor";
                    if(getMediaClass(mediaInfo).equalsIgnoreCase("DVD"))
                        xFactorName = "dvdXFactor";
                    
                    Element burnSpeedList = mediaInfo.getChild("burnSpeedList");
                    List<Element> speedList = burnSpeedList.getChildren("burnSpeed");
                    for(Element burnSpeed : speedList)
                    {
                        ArrayList<String> speed = new ArrayList<String>();
                        speed.add(burnSpeed.getAttributeValue("value"));
                        speed.add(burnSpeed.getAttributeValue(xFactorName));
                        speeds.add(speed);
                    }
                    Collections.reverse(speeds);
                    
                    if(speeds.isEmpty())
                    {
                        ArrayList<String> speed = new ArrayList<String>();
                        speeds.add(speed);
                    }
                }
            }
            return(speeds);
        }

        public String toString()
        {
            return(getName());
        }
        
        /**
         * The returned value is compared case-insensitively against DVD in getWriteSpeeds.
         */
        protected String getMediaClass(Element mediaInfo)
        {
            return(mediaInfo.getChild("mediaClass").getAttributeValue("value"));
        }
    }
    
    // used for Mac
    private static final String DRUTIL = "drutil";
}
