/*
 * Plays two ringtone melodies through the Nokia Sound API and vibrates through DeviceControl. The
 * constructor converts the hex-encoded melodies to byte arrays with hexToBytes. A single shared
 * Sound object is stopped and re-initialised with whichever melody is requested, so starting one
 * melody ends the other.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer {
  private byte[] titleMelody;
  private byte[] kickOffMelody;
  private Sound player=null;

  public byte[] hexToBytes(String hex){
    // Two hex digits make one byte; a trailing odd digit is ignored, and an unparsable pair leaves
    // its byte 0.
    byte[] result=new byte[hex.length()/2];
    for(int i=0;i<result.length;i++){
      String pair=hex.substring(i*2,i*2+2);
      try{
        result[i]=(byte)Integer.parseInt(pair,16);
      }catch(NumberFormatException nfe){}
    }
    return result;
  }

  public SoundPlayer(){
    try{
        titleMelody=hexToBytes("024a3a5951a195b594cc0400951ccb48350491815810816810811810815810811820d30830840d4124605604205a04204604205605a04205604605a05604208350491815816811810816810815810813811810813820e40840d4124605605a0839021049181081681581181681081581660000");
        kickOffMelody=hexToBytes("024a3a5ddda1a5cdd1b19404000d1cc59a81081a4000");
    }catch(Exception e){}
    }

  public void onStart(){}

  public void playTitle(){
    if(player!=null){
      player.stop();
      player.init(titleMelody,Sound.FORMAT_TONE);
    }else
      player=new Sound(titleMelody,Sound.FORMAT_TONE);
    // 0 loops forever
    player.play(0);
    }

  public void stopMelody(){
    // Stops only while playing, so calling it with nothing playing or before any melody has
    // started does nothing.
    if(player!=null&&player.getState()==Sound.SOUND_PLAYING)
      player.stop();
    }

  public void playKickOff(){
    if(player!=null){
      player.stop();
      player.init(kickOffMelody,Sound.FORMAT_TONE);
    }else
      player=new Sound(kickOffMelody,Sound.FORMAT_TONE);
    // Plays the kick-off melody once, unlike the looping title melody.
    player.play(1);
    }

  public void onStop(){}

  public void vibrate(){
    try{
      // Vibrates at frequency 100 for 200 ms; any exception is ignored.
      DeviceControl.startVibra(100,200L);
    }catch(Exception e){}
    }
}
