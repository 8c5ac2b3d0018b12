/*
 * Settings screen holding music and vibration check states and a match length, read from the
 * owning midlet at construction. paint lists the option strings with the selected row on a black
 * rounded bar. The entry equal to message 34 shows the match length; other entries show check
 * boxes. moveUp and moveDown move the selection with wrap-around, toggleSelected flips a box or
 * cycles the minutes, and getChecked and getMatchMinutes hand the edited values back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionsMenu {
  private GameMidlet owner;
  private Image markImage;
  private String[] items;
  private boolean[] checked;
  private int selectedIndex;
  private int matchMinutes;

  public OptionsMenu(GameMidlet owner){
    this.owner=owner;
    try{
      this.items=GameConstants.getSettingsOptions();
      this.checked=new boolean[]{
        this.owner.isMusicOn(),
        this.owner.isVibrationOn()
      };
      this.matchMinutes=this.owner.getMatchMinutes();
      this.selectedIndex=0;
      this.markImage=Image.createImage("/gfx/mark.png");
    }catch(Exception e){}
  }

  public void paint(Graphics g){
    BitmapFont.drawString(g,GameConstants.getMessage(10),60,2);
    for(int i=0;i<this.items.length;i++){
      if(i==this.selectedIndex){
        g.setColor(0);
        // Rows are 17 pixels apart starting at y=28; selected-row text is drawn in white on the
        // black bar.
        g.fillRoundRect(8,28+i*17,160,BitmapFont.getFontHeight()+2,5,5);
        g.setColor(16777215);
      }else
        g.setColor(0);
      BitmapFont.drawString(g,this.items[i],18,30+i*17);
      if(this.items[i]==GameConstants.getMessage(34)){
        BitmapFont.drawString(g,new StringBuffer().append(this.matchMinutes).append(" ").append(GameConstants.getMessage(GameConstants.msgMins)).toString(),117,30+i*17);
      }else if(this.checked[i]){
        g.setClip(118,31+i*17,8,8);
        // The mark image is clipped to the 8x8 box, and on the selected row it is shifted 9 pixels
        // left so the part further right shows through. The clip is then reset to the full 176x208
        // screen.
        g.drawImage(this.markImage,118-(i==this.selectedIndex?9:0),31+i*17,20);
        g.setClip(0,0,176,208);
        g.drawRect(118,31+i*17,8,8);
        g.drawRect(117,30+i*17,10,10);
      }else{
        g.drawRect(118,31+i*17,8,8);
        g.drawRect(117,30+i*17,10,10);
      }
    }
  }

  public void moveUp(){
    // Selection wraps from the first item to the last, and moveDown wraps from the last to the
    // first.
    if(--selectedIndex<0)
      selectedIndex=(items.length-1);
  }

  public void moveDown(){
    if(++selectedIndex==items.length)
      selectedIndex=0;
  }

  public void toggleSelected(){
    if(items[selectedIndex].equals(GameConstants.getMessage(34))){
      // Cycles 2 → 3 → 5 → 2; any other value is left unchanged.
      switch(matchMinutes){
        case 2: matchMinutes=3;break;
        case 3: matchMinutes=5;break;
        case 5: matchMinutes=2;break;
      }
    }else
      checked[selectedIndex]=!checked[selectedIndex];
  }

  public boolean[] getChecked(){
    return checked;
  }

  public int getMatchMinutes(){
    return matchMinutes;
  }
}
