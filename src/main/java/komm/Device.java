package komm;

import java.util.HashSet;

import main.Main;

import objects.Channel;
import objects.Measure;

/**
 * Device is the class that dispatches the communication between the measure-interface and the application.
 * It distributes measures to the listeners in <I>measureListener</I> or to the masterlistener.
 * Calling methods create the right packets and sending them by the seperate com-classes.
 */
public class Device{

    public int SN; // SerialNumber of Device, -1=not connected
    
    private boolean isMeasuring = false; //True if a measure is in progress
    
    /** Maps the measures to the listeers **/
    static MeasureListener master;
    
    /**
     * This set is static and shared by all Device instances. A listener added twice is stored
     * once, and delivery order is not defined.
     */
    static HashSet<MeasureListener> measureListeners = new HashSet<MeasureListener>();
    
    public static void addMeasureListener(MeasureListener l){
        measureListeners.add(l);
        Main.log.finer("measureListeners: " + measureListeners.size());
        Main.log.finer("measureListeners: " + measureListeners);

    }
    
    public static void removeMeasureListener(MeasureListener l){
        measureListeners.remove(l);
        Main.log.finer("measureListeners: " + measureListeners.size());
        Main.log.finer("measureListeners: " + measureListeners);
    }

    /** 
     * Set the master for all measure. All dispatched measure will gone through this master.
     * Use setMaster(before) clearMaster(after) for only one-way without returning in events.
     * @param m
     */
    public static void setMaster(MeasureListener m){
        Main.log.fine("Set MasterListener: " + m);
        Device.master = m;		
        if(Main.APP_MODBUS_CONN){
            Komm_Modbus.setCalmode(true);
        }
        else{
            Komm_Serial.setCalmode(true);
        }
    }

    /** Use setMaster before **/
    public static void clearMaster(){
        Main.log.fine("Clear MasterListener");		
        master=null;
        if(Main.APP_MODBUS_CONN){
            Komm_Modbus.setCalmode(false);
        }
        else{
            Komm_Serial.setCalmode(false);
        }
    }
    
    public static String getFilterset(){
        if(Main.APP_MODBUS_CONN){
            return Komm_Modbus.filterset;
        }
        else{
            // The serial connection always reports filter set "0".
            return "0";
        }
    }
 
    public static int ConvertAndCheckSerialNumber(String serialnumber){
    	Main.log.fine("ConvertAndCheckSerialNumber '"+serialnumber+'\'');
    	int SN=-1;
        try{
            // Only serials that start with 3 to 6 followed by three more digits are parsed. The
            // single exception is the text "nagelneu", which maps to 4000. Any other text ends in
            // the catch block.
            if( !(serialnumber.startsWith("3") || serialnumber.startsWith("4") || serialnumber.startsWith("5") || serialnumber.startsWith("6")) ||
            		!(Character.isDigit(serialnumber.charAt(1)) && Character.isDigit(serialnumber.charAt(2)) && Character.isDigit(serialnumber.charAt(3)) )
            		){
            	if(serialnumber.equals("nagelneu")){
            		Main.log.info("This Oelsensor is '"+serialnumber+'\'');
            		SN=4000;
            	}
            	else{
            		throw new NumberFormatException("invalid serialnumber: '"+serialnumber+'\"');
            	}
            }
            else{
                // Only the first three characters are kept, although four are checked. For
                // example, "4123" gives 412.
                serialnumber=serialnumber.substring(0,3);
                SN=Integer.parseInt(serialnumber);
            }
    		return SN;
    	}
        catch(NumberFormatException | IndexOutOfBoundsException nfe){
    		Main.log.fine("This is not an Oelsensor: '"+serialnumber+'\'');
    		// A rejected serial returns 0, which is different from the -1 meaning "not connected".
    		return 0;
    	}

    }	
    
    public static void enterEmulsionMode(){
        if(Main.APP_MODBUS_CONN){
            Komm_Modbus.enterEmulsionMode();
        }
        else{
            Komm_Serial.enterEmulsionMode();
        }
    }

    public  static boolean connected(){
        if(Main.APP_MODBUS_CONN){
            return Komm_Modbus.connected();
        }
        else{
            return Komm_Serial.connected();
        }
    }

    public static void startReference(){
        if(Main.APP_MODBUS_CONN){
            Komm_Modbus.startReference();
        }
        else{
            Komm_Serial.startReference();
        }
    }
    
    /**
     * While a master is set it gets every measure and the normal listeners get none.
     */
    public static void dispatch_measure(Measure measure,String origin){
        //Some sources dispatch measures directly to the listener, not the device! Dont change!!
        if(master==null){
            for(final MeasureListener b: Device.measureListeners){
                Main.log.finer("measure   "+origin+" - "+b);
                b.receive_measure(measure);
            }
        }
        else{
            Main.log.finer("master measure "+origin);
            master.receive_measure(measure);
        }
    }

    /**
     * Start a measurement fot the given duration.
     * After this duration has expired, the measuring stops.
     * @param ms Duration in milliseconds
     */
    public void startMeasure(long ms){
        // isMeasuring is true only while the start call runs, and requestStatusData checks it on
        // serial. The serial start call does not receive the duration.
        isMeasuring = true;
        if(Main.APP_MODBUS_CONN){
            Komm_Modbus.startMeasure(ms);
        }
        else{
            Komm_Serial.startMeasure();
        }
        isMeasuring = false;
    }


    public void readRing(){
        if(Main.APP_MODBUS_CONN){
            Main.log.fine("Read Ring for NGO not implemented");
        }
        else{
            Komm_Serial.readRing();
        }
    }

    public static boolean isRefOK(){
        if(Main.APP_MODBUS_CONN){
            return Komm_Modbus.isRefOK();
        }
        else{
            Main.log.warning("isRefOK() not implemented for serial connection");
            // The serial connection always reports the reference as OK.
            return true;
        }
    }

    public boolean isReferencing(){        
        return (Main.APP_MODBUS_CONN)?Komm_Modbus.isReferencing():Komm_Serial.isReferencing();
    }

    public void setCalmode(boolean cal){
        if(Main.APP_MODBUS_CONN){
            Komm_Modbus.setCalmode(cal);
        }
        else{
            Komm_Serial.setCalmode(cal);
        }
    }

    public void setChannel(int c){
        if(Main.APP_MODBUS_CONN){
            Komm_Modbus.setChannel(c);
        }
        else{
            Komm_Serial.setChannel(c);
        }
    }

    public int getChannel(){
        return (Main.APP_MODBUS_CONN)?Komm_Modbus.getChannel():Komm_Serial.getChannel();
    }
    
    static public boolean isNGO(int serial){
    	// Digit serials from ConvertAndCheckSerialNumber are at most 699, so from that method only
    	// the "nagelneu" value 4000 counts here.
    	return serial>=3900;
    } 

    public boolean isNGO(){
    	return isNGO(SN);
    }

    /**
     * Creates a new Device.
     * If global is true, connects to the device (serial or Modbus) and fills SN.
     * Throws no execption, when there is no connection
     * @param serial
     * @param global 
     */
    public Device(boolean serial,boolean global){
        // The serial parameter is only logged. The connection type comes from
        // Main.APP_MODBUS_CONN.
        Main.log.info("Creating Device, Connection "+(serial?"Serial":"Modbus"));
        if(! Main.APP_MODBUS_CONN){			
            Komm_Serial.clear();
            // When global is false, the current device's SN is kept, so a connected device
            // reloads its calibrations below and an offline one stays offline.
            SN= (global) ? Komm_Serial.connect() : Main.APP_DEVICE.SN;
            if(SN!=-1){
                Komm_Serial.loadCalibrationsFromDevice();
            }
            Komm_Serial.filter_spaces(false); //may be reset in dauermodus
        }
        else{
        	SN= (global) ? Komm_Modbus.connect() : Main.APP_DEVICE.SN;
	        if(SN!=-1){
	            Komm_Modbus.loadCalibrationsFromDevice();
	        }
        }
    }

    public String connected_to(){
        return (Main.APP_MODBUS_CONN)?Komm_Modbus.connected_to():Komm_Serial.connected_to();
    }


    public Double getInterfaceVersion(){
        return (Main.APP_MODBUS_CONN)?Komm_Modbus.getInterfaceVersion():Komm_Serial.getInterfaceVersion();
    }


    /**
     * Überprüft, ob die Interfaceversion mindestens at_least ist
     * @param at_least Mindestversion nach Format ?.??, z.B. 2.02
     * @return true, wenn die Version ausreicht, sonst false
     */
    public boolean checkInterfaceVersion(double at_least){
        double ifver;
        try{
            ifver= (Main.APP_MODBUS_CONN)?Komm_Modbus.getInterfaceVersion():Komm_Serial.getInterfaceVersion();
        }
        catch(Exception e){
            // If the version cannot be read, it is treated as too old.
            return false;
        }
        // The 0.001 margin absorbs rounding. For example, a reported 2.0199999 still passes a
        // check for 2.02.
        return (ifver+0.001f>=at_least);
        //wg. manchmal 1.9999999997 statt 2
    }
    	
    /**
     * Lösche den Puffer und normalisiere Filter
     */
    public static void clear(){
        if(! Main.APP_MODBUS_CONN)
            Komm_Serial.clear();
    }

    /** Request the status data from the device. */
    public void requestStatusData() {
        final double minVersion = 2.02;
        if (checkInterfaceVersion(minVersion)) {
            if (Main.APP_MODBUS_CONN) {
                Komm_Modbus.requestStatusData();
            } else {
                // On serial, a status request is skipped while a measurement runs.
                if (isMeasuring) {
                    Main.log.finer("Status Data skipped while measuring");
                }
                else{
                    Komm_Serial.requestStatusData();
                }
            }
        } else {
            Main.log.finer("FW-Version does not support sending Status Data");
        }
    }


    public void leaveEmulsionMode(){
    	if(Main.APP_MODBUS_CONN){
    		Komm_Modbus.leaveEmulsionMode();
    	}
    	else{
    		Komm_Serial.leaveEmulsionMode();
    	}
    }
 
    public void enterDataTab(){
        if( Main.APP_MODBUS_CONN ){
            return;
        }
        else{
            // The buffer is cleared before "o" and "g" are sent, in that order.
            Komm_Serial.clear();
            Komm_Serial.write("o");
            Komm_Serial.write("g");
        }
    }

    public void uploadCalibration(int i,Channel cali){
        if( Main.APP_MODBUS_CONN )
            Komm_Modbus.uploadCalibration(i,cali);
        else
            Komm_Serial.uploadCalibration(i,cali);
    }
    
    public void uploadCalibrationPrepare(){
    	// Prepare stops both timers. Only the serial finalize restarts them; after a Modbus upload
    	// they stay stopped.
    	if(Main.TimerPeriodicals != null) Main.TimerPeriodicals.stop();
    	if(Main.TimerAutoref != null) Main.TimerAutoref.stop();
        if( Main.APP_MODBUS_CONN )
            Komm_Modbus.uploadCalibrationPrepare();
        else
            Komm_Serial.uploadCalibrationPrepare();
    }

    public void uploadCalibrationFinalize(){
    	if(Main.APP_MODBUS_CONN)
    		Komm_Modbus.uploadCalibrationFinalize(); 
    	else{
    		Komm_Serial.uploadCalibrationFinalize();
    		if(Main.TimerPeriodicals != null) Main.TimerPeriodicals.start();
    		if(Main.TimerAutoref != null) Main.TimerAutoref.start();
    	}
    }
    
}
