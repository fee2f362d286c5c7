/*
 * Reads the serial input stream one character at a time while Komm_Serial.run is set, polling
 * every 40 ms when nothing is available, and collects the characters into a record until '>'
 * arrives. A finished record is parsed as a Measure and passed to the listeners; failing that, as
 * StatusData shown in the status bar; failing both, it is stored in Komm_Serial.arr. Between '~'
 * and '>' the device is in self-test, and the characters it sends are dropped. The thread shares
 * the fields run, echo, Selbstest and filter_whitespace with Komm_Serial.
 */
package komm;

import data.Conf;
import data.StatusData;
import data.Word;

import fenster.Fortschritt;

import main.Main;

import objects.Measure;

public class EinleseThread_Serial extends Thread implements Runnable{

	
	/**
	 * Schleife, die alles von der Schnittstelle einliest
	 */
    @Override
    public void run(){
        try{
            String neu="";
            while(Komm_Serial.run){
                char char_in;
                // The loop checks run again on each pass, so a stop request ends the wait within
                // about 40 ms.
                while(Komm_Serial.is.available()==0 && Komm_Serial.run ){ //warten, bis Zeichen verfuegbar
                    Thread.sleep(40);
                }
                if(!Komm_Serial.run) return;
                char_in = (char)Komm_Serial.is.read(); //there is a char to read
                // A byte equal to the expected echo is dropped only once, because echo is reset to
                // -1 and later identical bytes are kept.
                if((byte)char_in == Komm_Serial.echo){
                    Komm_Serial.log.finest("komm: got the echo");
                    Komm_Serial.echo = -1;
                	continue;
                }
                // Newlines and carriage returns are always dropped, and spaces only when
                // filter_whitespace is false. In emulsion mode each dropped character adds one
                // space, so fields stay separated.
                if (char_in=='\n' || char_in=='\r' || (char_in==' ' && !Komm_Serial.filter_whitespace) ) { //strip whitespaces
                    Komm_Serial.log.finest("komm: char_in: filter    ("+(int) char_in+")");
                	if(Main.EmulsionMode) neu=neu+" ";
                    continue;
                }
                if (char_in== '~') {
                	Komm_Serial.log.fine("komm: char_in: ref start "+char_in);
                	Komm_Serial.Selbstest=true;
                	Fortschritt.displayMessage(Word.word("check"));
                	continue;
                }

                if (char_in== '>' ) { //Ende eines Datensatzes
                	// A '>' that ends a self-test closes the progress dialog and does not parse
                	// the record.
                	if(Komm_Serial.Selbstest){
                		Komm_Serial.log.fine("komm: char_in: ref stopp "+char_in);
                		Komm_Serial.Selbstest=false;
                		Fortschritt.close();
                		continue;
                	}
                	Komm_Serial.log.finest("komm: char_in: extract   "+char_in);
                    final Measure measure = Measure.extract(neu);
                    // Parsing tries a measure first and a status record second; any other text
                    // goes into Komm_Serial.arr.
                    if(measure==null){ //if not parseable
                    	Komm_Serial.log.finest("komm: char_in: no measure: "+neu);
                        final StatusData status = StatusData.extract(neu);
                        if(status!=null) {
                            Main.mainStatusBar.showStatus(status);
                        }
                        else{
                        	Komm_Serial.arr.add(neu);
                        }

                    }
                    else{ //dispatch measure
                    	dispatch_measure(measure,neu);
                    }
                    neu="";
                    continue;
                }
                if (Komm_Serial.Selbstest) {
                	Komm_Serial.log.finest("komm: char_in: ref-data  "+char_in);
                	continue;
                }
                Komm_Serial.log.finest("komm: char_in: store     "+char_in);
                neu = neu + char_in; //fuege dem String neues Zeichen bei. 
                // With firmware below 2.02, the record is checked after each stored character; if
                // it has been turned into a "too bright" measure, the text is discarded.
                if (Main.APP_DEVICE != null && !Main.APP_DEVICE.checkInterfaceVersion(2.02)) //Version kleiner 2.02
                	if (checkForTooBright(neu))
                		neu = "";
            }

        } //end try 
        catch(Exception e){		
            // Any exception ends the thread after it is logged and reported.
            Komm_Serial.log.warning("Einlese-Thread: " +e); 
            Main.error("Receiving Problem", e);
        }
    }

    private boolean checkForTooBright(String neu){
    	
    	// Text shorter than nine characters cannot end with either marker, and a
    	// toobright_handling setting of 0 turns the check off.
    	if(neu.length()<"toobright".length()) return false;
        if(Conf.getConfigValueInt("toobright_handling")==0) return false;
        Komm_Serial.log.finer("check for 'too bright' for older fw");
        Komm_Serial.log.finer(neu);
    	if(neu.trim().endsWith("toobright") || neu.trim().endsWith("too bright")){
    		Komm_Serial.log.finer("create measure for 'too bright' for older fw");
    		final Measure measure = Measure.createEmptyMeasure();
    		measure.brightness=0;
    		measure.commentUnit="too bright";
    		measure.channel="-";
    		measure.calID="-";
    		measure.value=0;
        	measure.mType=Measure.measureType.MEASURE_NORMAL;
    		dispatch_measure(measure,"too bright");
    		return true;
    	}
    	else{
    		return false;
    	}
	}


	/**
	 * When a master is set, only the master receives the measure; otherwise every registered
	 * listener does.
	 */
	private void dispatch_measure(Measure measure, String origin) {
		if(Device.master==null){
            for(final MeasureListener b: Device.measureListeners){
            	Komm_Serial.log.finer("measure   "+origin+" - "+b);
                b.receive_measure(measure);
            }
        }
        else{
        	Komm_Serial.log.finer("master measure "+origin);
        	Device.master.receive_measure(measure);
        }
    
    }

}
