/*
 * Draws the scrolling pitch. paintPitch tiles a grass image across the screen, then draws the
 * field's boundary rectangles, cross lines, side lines and four corner flags in world coordinates,
 * offset by the camera position (x, y). Each element is drawn only when hitTest says its world
 * rectangle overlaps the 176x208 screen placed at that camera position. loadImages, called from
 * setView, sets the images and flag size that paintPitch uses, so it must run first. The lines
 * span the fixed 384x768 world reported by getWorldWidth and getWorldHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CourseRenderer {
  protected static final int PADDING=12;
  protected static final int LANE_WIDTH=24;
  protected static final int TILE_SIZE=32;
  public static final int STYLE_FLAG=5;
  protected Image grassImage;
  protected Image flagImage;
  protected int viewWidth;
  protected int viewHeight;
  protected int flagHeight;
  protected int flagWidth;

  public void setView(int width,int height){
    viewWidth=width;
    viewHeight=height;
    loadImages();
    }

  public void loadImages(){
    try{
      grassImage=Image.createImage("/gfx/grass.png");
      flagImage=Image.createImage("/gfx/flag.png");
      flagWidth=flagImage.getWidth();
      flagHeight=flagImage.getHeight();
    }catch(Exception e){}
    }

  public void paintPitch(Graphics g,int x,int y){
    // offX is the camera's offset inside one tile, and Java's % keeps the sign of x. For negative
    // x the draw expression adds TILE_SIZE instead: x=40 gives offX=8 and the first tile at -8,
    // while x=-5 gives offX=-5 and the first tile at -27.
    int offX=x%TILE_SIZE;
    int offY=y%TILE_SIZE;
    // Seven columns by eight rows of 32-pixel tiles cover 224x256, which fills the 176x208 screen
    // even when shifted by up to one tile; anchor 20 is TOP|LEFT.
    for(int x0=0;x0<7;x0++)
      for(int y0=0;y0<8;y0++)
        g.drawImage(grassImage,x0*TILE_SIZE-(offX<0?TILE_SIZE+offX:offX),y0*TILE_SIZE-(offY<0?TILE_SIZE+offY:offY),20);
    if(hitTest(x,y,0,0,384,384))
      g.drawRect(0-x,0-y,384,384);
    if(hitTest(x,y,0,384,384,384))
      g.drawRect(0-x,384-y,384,384);
    if(hitTest(x,y,192,379,1,10))
      g.drawLine(192-x,379-y,192-x,389-y);
    if(hitTest(x,y,0,96,384,1))
      g.drawLine(0-x,96-y,384-x,96-y);
    if(hitTest(x,y,0,672,384,1))
      g.drawLine(0-x,672-y,384-x,672-y);
    if(hitTest(x,y,0,224,384,1))
      g.drawLine(0-x,224-y,384-x,224-y);
    if(hitTest(x,y,0,544,384,1))
      g.drawLine(0-x,544-y,384-x,544-y);
    // Stroke style 1 is Graphics.DOTTED, so the lines up to setStrokeStyle(0) (SOLID) are dotted.
    g.setStrokeStyle(1);
    if(hitTest(x,y,0,320,384,1))
      g.drawLine(0-x,320-y,384-x,320-y);
    if(hitTest(x,y,0,448,384,1))
      g.drawLine(0-x,448-y,384-x,448-y);
    if(hitTest(x,y,32,128,1,512))
      g.drawLine(32-x,128-y,32-x,640-y);
    if(hitTest(x,y,352,128,1,512))
      g.drawLine(352-x,128-y,352-x,640-y);
    if(hitTest(x,y,0,128,384,1))
      g.drawLine(0-x,128-y,384-x,128-y);
    if(hitTest(x,y,0,640,384,1))
      g.drawLine(0-x,640-y,384-x,640-y);
    g.setStrokeStyle(0);
    // Anchor 36 is BOTTOM|LEFT, so the flag hangs above the given point; that is why each hit
    // rectangle starts flagHeight above it.
    if(hitTest(x,y,0,100-flagHeight,flagWidth,flagHeight))
      g.drawImage(flagImage,0-x,100-y,36);
    if(hitTest(x,y,384,100-flagHeight,flagWidth,flagHeight))
      g.drawImage(flagImage,384-x,100-y,36);
    if(hitTest(x,y,0,676-flagHeight,flagWidth,flagHeight))
      g.drawImage(flagImage,0-x,676-y,36);
    if(hitTest(x,y,384,676-flagHeight,flagWidth,flagHeight))
      g.drawImage(flagImage,384-x,676-y,36);
    }

  // true if the given rectangle overlaps the 176x208 screen placed at (rectX, rectY)
  public static boolean hitTest(int rectX,int rectY,int x0,int y0,int w,int h){
    // Horizontal overlap counts touching edges. Vertically, a rectangle starting at or above the
    // screen top must reach past it, and one starting below the top must start before the bottom.
    // Example: a line at y0=96 with h=1 and camera y=96 passes because 97>96.
    if(x0+w>=rectX&&x0<=rectX+176)
      if(y0<=rectY){
        if(y0+h>rectY)
          return true;
      }else if(rectY+208>y0)
        return true;
    return false;
  }

  public int getWorldHeight(){
    return 768;
  }

  public int getWorldWidth(){
    return 384;
  }
}
