/*
 * Shows one of three help-text pages, nine rows at a time, under a header built from two messages,
 * the page number and 3, with a scrollbar when the page has more rows than fit. nextList cycles
 * the page, and setList resets scrolling to the top. scrollUp and scrollDown move the window one
 * row, clamped between 0 and the row count minus VISIBLE_ROWS.
 */
import javax.microedition.lcdui.Graphics;

public class ListMenu {
  private final int VISIBLE_ROWS=9;
  private final int LIST_HEIGHT=160;
  private int scrollOffset;
  private int currentList;
  private final int LIST_COUNT=3;

  public ListMenu(){
    this.currentList=0;
    setList(this.currentList);
  }

  public void nextList(){
    // Pre-increment then modulo wraps page 2 back to 0.
    this.currentList=++this.currentList%LIST_COUNT;
    setList(this.currentList);
    }

  public void setList(int which){
    this.currentList=which;
    this.scrollOffset=0;
  }

  public void onFocus(){}

  public void scrollDown(){
    if(++scrollOffset>GameConstants.getHelpText(currentList).length-VISIBLE_ROWS)
      scrollOffset=GameConstants.getHelpText(currentList).length-VISIBLE_ROWS;
  }

  public void scrollUp(){
    if(--scrollOffset<0)
      scrollOffset=0;
  }

  public void paint(Graphics g){
    // The header is centred on the 176-pixel-wide screen by subtracting half its width from 88.
    BitmapFont.drawString(g,new StringBuffer().append(GameConstants.getMessage(79)).append(currentList+1).append(GameConstants.getMessage(80)).append(3).toString(),88-(BitmapFont.stringWidth(new StringBuffer().append(GameConstants.getMessage(79)).append(currentList+1).append(GameConstants.getMessage(80)).append(3).toString())>>1),2);
    for(int x=0;x<VISIBLE_ROWS;x++)
      BitmapFont.drawString(g,GameConstants.getHelpText(currentList)[scrollOffset+x],5,25+x*18);
    paintScrollbar(g);
  }

  private void paintScrollbar(Graphics g){
    if(GameConstants.getHelpText(currentList).length<=VISIBLE_ROWS)
      return;
    g.setColor(0);
    // Each scroll position gets an equal slice of 170 pixels, e.g. 19 rows give 11 positions and a
    // 15-pixel thumb (170/11 truncated).
    int lineSpacing=170/(GameConstants.getHelpText(currentList).length-VISIBLE_ROWS+1);
    int x=172;
    int top=20;
    int y0=top+lineSpacing*scrollOffset;
    g.drawLine(x,top,x,top+(GameConstants.getHelpText(currentList).length-VISIBLE_ROWS+1)*lineSpacing);
    g.drawRect(x-1,y0,2,lineSpacing);
    g.setColor(16777215);
    // A white line down the inside of the black thumb rectangle makes it look hollow.
    g.drawLine(x,y0+1,x,y0+lineSpacing-1);
    g.setColor(0);
  }
}
