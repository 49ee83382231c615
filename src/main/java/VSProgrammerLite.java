/*
 * Drives a Processing window that reads SoundScore.txt, a list of slot and file name pairs, and
 * either previews each sound through Minim or programs it onto the Voice shield over a serial
 * port. All work runs off the integer state that draw reads every frame: 0 idles, 1 previews, 2
 * programs, 3 lists ports and 4 stops. The buttons set that state themselves while held, and a
 * digit key opens a port while in state 3. Preview and programming share index, SampPlayFlag and
 * the SampTime deadline, so each track spans many frames: it is started once, then left until
 * millis passes its length plus a margin.
 */
import ddf.minim.AudioSnippet;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.serial.Serial;

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//       VSProgrammerLite
//       Programs the Voice shield with a list of sounds.
//
////////////////////////////////////////////////////////////////////////////////////////////////////////////

public class VSProgrammerLite extends PApplet 
{
    Minim minim;
    AudioSnippet song;
    /**
     * One entry per line of SoundScore.txt; each must hold a slot number, a tab and a file name,
     * because words[1] is read without a check.
     */
    String lines[];
    /**
     * Position of the track being handled in lines; it is reset to 0 whenever a run ends or is
     * stopped.
     */
    int index = 0;
    /**
     * Starts at 3, so the first frames list the serial ports and wait for a digit key.
     */
    int state = 3;
    int i = 0;
    /**
     * Length of the current snippet in milliseconds plus 100, written by ISD.
     */
    int sampletime = 0;
    /**
     * Filled once when the sketch object is built; selectport refreshes it, and keyPressed indexes
     * into it.
     */
    String ports[] = Serial.list();
    String StatusText = "Not selected";
    String MainTextLineOne = "";
    String MainTextLineTwo = "";
    int SPortCount = 0;
    /**
     * Absolute millis value after which the current track counts as finished.
     */
    float SampTime = 0;
    /**
     * True from the moment a track starts until its deadline passes, so the start branch runs once
     * per track.
     */
    boolean SampPlayFlag = false;
    /**
     * True only while port holds an open connection; the program mode and Stop check it before
     * writing.
     */
    boolean SerPortFlag = false;
    /**
     * True while song holds a snippet that has not been closed, so Stop closes it at most once.
     */
    boolean SongOpenFlag = false;
    Serial port;
    Button b1, b2, b3, b4;
    
////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Base size of buttons and progress bars. Feel free to change it to suit.
//       Basic initialisation of the interface of the screen.
//       Load the SoundScore file which the Voice Shield will take its files from.
////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setup() 
    {
        size(380, 500);        
	textFont(createFont("Arial",12));
        frameRate(25);
        background(255);
        minim = new Minim(this);
        // Read from the sketch's data folder; an edit to the file takes effect only on restart.
        lines = loadStrings("SoundScore.txt");        
        // The last argument is the state a button sets while it is held; the x positions step by
        // 90 so the four 72 wide buttons leave 18 pixels between them.
        b1 = new Button(15, 40, 72, 24, "Preview", 1);
        b2 = new Button(105, 40, 72, 24, "Program", 2);
        b3 = new Button(195, 40, 72, 24, "Port", 3);
        b4 = new Button(285, 40,72, 24, "Stop", 4);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Runs the current state every frame.
////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void draw() 
    {         
        // At 25 frames a second, each pass handles at most one step of the current track, so long
        // sounds span many frames.
        switch(state) 
        {
            case 0:
                MainTextLineOne = "";			
                updatedisplay();                
                break;
                
////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Plays back the soundscore, printing the slot and file name of each track as it plays.
//
////////////////////////////////////////////////////////////////////////////////////////////////////////////

            case 1:
                StatusText = "PREVIEW MODE";		
		updatedisplay();
            	if (index < lines.length) 
                {
                    if(SampPlayFlag == false) 
                    {
                            // Tab splitting turns a line such as 5, tab, bell.wav into words[0] =
                            // 5 and words[1] = bell.wav.
                            String[] words = split(lines[index], '\t');
                            MainTextLineOne = "SLOT:       FILE: ";
                            MainTextLineTwo = words[0] + "                 " + words[1];
                            String FileLoad = words[1];
                            SampPlayFlag = true;
                            // ISD must run before the next two lines, because it writes sampletime
                            // from the length of the snippet it just loaded.
                            ISD(FileLoad);
                            // For a 2400 ms snippet loaded at millis 10000, sampletime is 2500 and
                            // the deadline becomes 12500.
                            SampTime = millis();
                            SampTime += sampletime; 
                    }
                    else if (millis() > SampTime) 
                    {
                            index++;
                            SampPlayFlag = false;
                            MainTextLineOne = "";
                            // The snippet is closed before the next track loads so only one is
                            // held open at a time.
                            song.close();
                            SongOpenFlag = false;
                    }
		}
		else 
                {
                        // Going back to state 0 ends the run; pressing Preview again starts from
                        // the first line.
                        index = 0;
                        state = 0;
                        MainTextLineOne = "";
                        MainTextLineTwo = "";
                        StatusText = "Preview Finished";
		}                
                break;

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Programs the Voice shield. For each track the slot number is sent over the serial port,
//       then the sound is played; when it ends the shield is told to stop recording.
//     
////////////////////////////////////////////////////////////////////////////////////////////////////////////

            case 2:
        	StatusText = "RECORDING";
		updatedisplay();
                if(SerPortFlag == true) 
                {
                    if (index < lines.length) 
                    {
                        if(SampPlayFlag == false) 
                        {
                            String[] words = split(lines[index], '\t');
                            MainTextLineOne = "SLOT:       FILE: ";
                            MainTextLineTwo = words[0] + "                 " + words[1];
                            String FileLoad = words[1];
                            // The slot message is three bytes: 255, then 3, then the slot number
                            // parsed from the first column.
                            port.write(255);
                            port.write(3);
                            port.write(parseInt(words[0]));
                            // This blocks the whole frame, so the display and buttons freeze for
                            // just under a second before the sound starts.
                            delay(950);
                            SampPlayFlag = true;
                            ISD(FileLoad);
                            SampTime = millis();
                            SampTime += sampletime;
                        } 
                        else if (millis() > SampTime) 
                        {
                            index++;
                            SampPlayFlag = false;
                            MainTextLineOne = "";                           
                            // The same three byte pattern with 1 and 0 follows every track, and
                            // Stop sends it too.
                            port.write(255);
                            port.write(1);
                            port.write(0);                                 
                            song.close();
                            SongOpenFlag = false;
                        }
                    }
                    else 
                    {
                        index = 0;
                        state = 0;
                        MainTextLineOne = "";
                        MainTextLineTwo = "";
                        StatusText = "Finished Recording";
                    }
                }
                else 
                {
                    // Programming needs a port first, so the mode drops straight back to idle with
                    // this message.
                    StatusText = "ERROR: OPEN SERIAL PORT FIRST";
                    index = 0;
                    state = 0;
                    MainTextLineOne = "";
                    MainTextLineTwo = "";
                }
		break;

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Select your serial port. Simples.
//       
////////////////////////////////////////////////////////////////////////////////////////////////////////////

            case 3:
                updatedisplay();            
                // Called every frame in this state, so the port list is read again and redrawn
                // over the fresh background each time.
                selectport();
                break;
            case 4:
                MainTextLineOne = "";
                MainTextLineTwo = "";
                StatusText = "Stopped";
                SampPlayFlag = false;
                state = 0;
                index = 0;
                // The end-of-recording bytes go out only when a port is open, since port may be
                // null before one is chosen.
                if(SerPortFlag == true) 
                {
                    port.write(255);
                    port.write(1);
                    port.write(0);
                }
                // A track still playing is closed here, so Stop silences it.
                if(SongOpenFlag == true)
                {
                    song.close();
                    SongOpenFlag = false;
                }
                updatedisplay();
            break;
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Updates and displays just about everything to the screen realtime.
//       
////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void updatedisplay() 
    {
        // Everything is redrawn from a blank background each call, so text drawn earlier in the
        // frame is wiped.
        background(255);
        int grad1 = 220;
        // The header fades over 80 rows, from grey 220 down by 2 per row to 62.
        for (int i1 = 0; i1 < 80; i1++) 
        {
            stroke(grad1);
            line(0, i1, width, i1);
            grad1 = grad1 - 2;
        }
        int grad2 = 128;
        // The bottom 40 rows brighten by 3 per row, from 128 to 245.
        for (int i2 = height-40; i2 < height; i2++) 
        {
            stroke(grad2);
            line(0, i2, width, i2);
            grad2 = grad2 + 3;
        }
        int grad3 = 50;
        // The 20 rows just above the bottom band run from 50 to 107, giving a darker strip under
        // the Status label.
        for (int i3 = height-60; i3 < height-40; i3++) 
        {
            stroke(grad3);
            line(0, i3, width, i3);
            grad3 = grad3 + 3;
        }
        fill(255);
        stroke(0);
        text("Status:", 15, height-45);
        fill(0);
        stroke(50);
        text(StatusText, 15, height-25, 600, 350);        
        // In state 3 the track text is hidden so it does not overlap the port list that selectport
        // draws from y = 100.
        if (state != 3) 
        {
            text(MainTextLineOne , 15, 100);
            text(MainTextLineTwo , 15, 120);
        }
        // Drawing the buttons is also where a held press changes state, which draw acts on in the
        // next frame.
        b1.display();
        b2.display();
        b3.display();
        b4.display();
        textAlign(CENTER);
        fill(255);
        textSize(18);
        text("VoiceShield Programmer Lite v1.0", width/2, 25);
        textAlign(LEFT);
        textSize(12);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Loads a sound (uses minim), plays it and remembers how long it lasts.
//       
////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void ISD(String FileLoad) 
    {
        // File names are taken relative to a SoundBytes folder in the sketch's data.
        song = minim.loadSnippet("SoundBytes/" + FileLoad);
        SongOpenFlag = true;
        song.play();
        // The extra 100 ms is added so the next track waits a little beyond the end of this one.
        sampletime = song.length() + 100;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Allows you to press the key of the matching number which will then select the serial port you are
//	 using.
//
////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public void keyPressed() 
    {
        if (state == 3)
        {
            // Subtracting 48 turns the character codes of 0 to 9 into 0 to 9; for example key 2
            // gives index 2, so only the first ten ports can be picked.
            if (key - 48 >= 0 && key - 48 <= ports.length - 1)
            {
                // Leaving state 3 first stops draw calling selectport, which would close the new
                // port on the next frame.
                state = 0;
                // The index goes into ports, the list that selectport last read.
                port = new Serial(this, ports[key - 48], 9600);
                // The message is built after the port opens, so it shows the port actually in use.
                StatusText = "You are using serial port [" + (key - 48) + "] : " + ports[key - 48];
                SerPortFlag = true;
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Checks the buttons when the mouse is released; the cases fall through.
//       
////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public void mouseReleased() 
    {
        // State 0 matches no case, so a release while idle does nothing here; buttons still act
        // through display.
        switch(state) 
        {
            case 1:
                b1.bover();
            case 2:
                b2.bover();
            case 3:
                // Releasing over Port re-reads the port list and closes any open port, so a new
                // one can be chosen.
                if(b3.bover()) 
                {
                    selectport();
                }
            case 4:
                if(b3.bover()) 
                {
                    selectport();
                }
            break;
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Create button class
//       
////////////////////////////////////////////////////////////////////////////////////////////////////////////

    class Button 
    {
        /**
         * Bstate is the state value this button assigns; updownval is never set or read here.
         */
        int bxpos, bypos, wid, hig, updownval, Bstate;
        String name;
        
        Button(int xpos, int ypos, int tempwid, int temphig, String tempname, int tempState) 
        {
            bxpos = xpos;
            bypos = ypos;
            wid = tempwid;
            hig = temphig;
            name = tempname;
            Bstate = tempState;
        }
        
        public void display() 
        {
            // While the mouse is held over a button, the outer state is set to Bstate on every
            // frame of the hold.
            if (bover() && (mousePressed == true)) 
            {
                fill(128);
                stroke(50);
                rect(bxpos, bypos, wid, hig);
                state = Bstate;
            }
            else if (bover()) 
            {
                fill(128);
                stroke(50);
                rect(bxpos, bypos, wid, hig);
            }
            else 
            {
                fill(50);
                stroke(50);
                rect(bxpos, bypos, wid, hig);
            }
        textAlign(CENTER);            
        fill(255);
        stroke(255);
        // The text is boxed to the button's size and pushed down 5 pixels so it sits inside the
        // rectangle.
        text(name, bxpos, bypos + 5, wid, hig);
        textAlign(LEFT);
        }
        
        public boolean bover() 
        {
            // Both ends are included: b1 covers x from 15 to 87 and y from 40 to 64.
            if ((mouseX >= bxpos && mouseX <= bxpos + wid) && (mouseY >= bypos && mouseY <= bypos + hig)) 
            {
                return true;
            }
            else 
            {
                return false;
            }
        }
    }
    
////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Lists the serial ports and closes any port that is open.
//       
////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void selectport() 
    {
        StatusText = "Press the number key that matches your Arduino's serial Port:";
        // The list is read again here so ports plugged in after start-up appear.
        ports = Serial.list();
        SPortCount = ports.length;
 
        if (SPortCount != 0) 
        {
            fill(0);
            // Each port is drawn 25 pixels below the last, starting at y = 100, with its index as
            // the key to press.
            for (i=0; i < ports.length; ++i)
            text("Port [" + i + "] :    " + ports[i], 15, 100 + (i * 25), 600, 350);
        }
        else 
        {
            StatusText="ERROR: No serial Ports avaliable";
        }
        // Any open port is stopped, so entering port selection always leaves the shield
        // unconnected until a key is pressed.
        if (SerPortFlag == true) 
        {
            port.stop();
            SerPortFlag = false;
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////////
//       
//       Releases Minim when the sketch stops.
//       
////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void stop()
    {
        // Minim is stopped before the applet's own stop runs.
        minim.stop();
        super.stop();
    }
    
    public static void main(String args[])
    {
       // Starts the sketch by class name and sets the grey colour shown around the window.
       PApplet.main(new String[] { "--bgcolor=#c0c0c0", "VSProgrammerLite"});
    }
}
