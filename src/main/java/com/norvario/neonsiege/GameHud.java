/*
 * Draws the game's heads-up display and on-screen controls from a shared GameState, and turns
 * multi-touch input into fields on that same state. Drawing and touch handling both lock the state
 * object, so touch writes and frame reads don't interleave. Everything works in a virtual
 * coordinate space: onSizeChanged sets the scale, the canvas is scaled up, and touch points are
 * divided back down. Once per frame, onDraw paints the status panels, the controls and any pause
 * or game-over modal, then schedules the next frame. onTouchEvent assigns one pointer to the stick
 * and one to the fire button, and writes movement, firing, dash, pause and autofire flags.
 */
package com.norvario.neonsiege;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public final class GameHud extends View {
    private static final int CYAN = Color.rgb(83,235,213);
    private static final int MUTED = Color.rgb(148,167,191);
    private static final int INK = Color.rgb(10,17,31);
    private static final int WHITE = Color.rgb(236,245,255);
    private final MainActivity activity;
    private final GameState state;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * These stick defaults apply only until the first size change. knobX and knobY hold the knob's
     * offset from the stick centre, which moveStick clamps to 48 units.
     */
    private float scale = 1f,w=960,h=540,stickX=94,stickY=415,knobX,knobY;
    /**
     * The pointer fields hold MotionEvent pointer ids, and -1 means the control is free. wasHurt
     * lets the haptic pulse fire once per hurt flash rather than on every frame.
     */
    private int movePointer=-1,firePointer=-1; private boolean wasHurt;
    public GameHud(MainActivity activity,GameState state){super(activity);this.activity=activity;this.state=state;setLayerType(LAYER_TYPE_SOFTWARE,null);setFocusable(true);setContentDescription("霓虹围城：左侧摇杆移动，右侧开火和冲刺，顶部暂停与声音开关");}
    // The HUD is laid out in a virtual space 540 units high; width follows the aspect ratio.
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){scale=height/540f;h=540;w=width/scale;stickX=100;stickY=h-111;}
    /**
     * The state lock is held for the whole frame. While the view is shown, each frame posts the
     * next one, so the HUD redraws continuously without outside invalidation.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(scale,scale);synchronized(state){
        panel(canvas,22,18,238,76,Color.argb(218,10,17,31),Color.argb(100,77,122,140));
        text(canvas,"NEON / SIEGE",38,43,17,CYAN,true);text(canvas,"霓虹围城",38,66,15,WHITE,true);text(canvas,"3D 坦克生存战",132,66,10,MUTED,false);
        // The fill width is 184·hp/100, so hp 45 gives 82.8 units. The bar turns red at 30 or
        // below, and the number is rounded up, so hp 0.2 shows as 1.
        text(canvas,"装甲",38,93,11,MUTED,false);rounded(canvas,75,84,184,9,4,Color.argb(200,24,39,55));rounded(canvas,75,84,184*state.hp/100f,9,4,state.hp>30?CYAN:Color.rgb(255,111,100));text(canvas,""+(int)Math.ceil(state.hp),269,94,12,WHITE,true);
        // The score is zero-padded to six digits, so 1234 shows as 001234. The remaining count
        // adds queued spawns, open portals and live enemies.
        centered(canvas,"第 "+state.wave+" 波",w/2,43,20,WHITE,true);centered(canvas,String.format(Locale.US,"%06d",state.score),w/2,69,18,CYAN,true);centered(canvas,"击破 "+state.kills+"   ·   剩余 "+(state.pending+state.portals.size()+state.enemies.size()),w/2,88,10,MUTED,false);
        // The three buttons start at w-244, w-168 and w-92, and onTouchEvent hit-tests the same x
        // boundaries.
        smallButton(canvas,w-244,24,65,35,state.autoFire?"自动 开":"自动 关",state.autoFire);smallButton(canvas,w-168,24,65,35,activity.isMuted()?"声音 关":"声音 开",!activity.isMuted());smallButton(canvas,w-92,24,65,35,"暂 停",false);
        // Only one status shows, in priority order: rapid-fire timer, then shield timer, then
        // upgrade level shown one-based.
        rightText(canvas,state.rapid>0?"连射 "+(int)Math.ceil(state.rapid)+"s":state.shield>0?"护盾 "+(int)Math.ceil(state.shield)+"s":"火力 Lv."+(state.upgrade+1),w-29,83,12,state.rapid>0?Color.rgb(255,204,104):CYAN);
        // The banner is at most 360 wide and narrows on smaller screens: w=960 gives 360, and
        // w=640 gives 280.
        if(state.bannerTime>0&&!state.over){float bw=Math.min(360,w-360);panel(canvas,w/2-bw/2,112,bw,40,Color.argb(218,12,27,42),Color.argb(160,63,146,153));centered(canvas,state.banner,w/2,138,16,CYAN,true);}
        drawControls(canvas);
        if(state.age<10&&!state.paused&&!state.over){centered(canvas,"摇杆移动  ·  按住开火，自动瞄准  ·  移动时可冲刺闪避",w/2,h-48,12,WHITE,false);centered(canvas,"绿色修复装甲  /  紫色护盾  /  金色极速连射",w/2,h-29,10,MUTED,false);}else if(!state.over)centered(canvas,"BEST "+state.best+"   /   每 2 波升级火力",w/2,h-25,10,MUTED,false);
        // Border alpha follows hurtFlash×180, so a flash of 0.5 gives 90.
        if(state.hurtFlash>0){paint.setColor(Color.argb((int)(state.hurtFlash*180),255,82,89));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(10);canvas.drawRect(5,5,w-5,h-5,paint);paint.setStyle(Paint.Style.FILL);if(!wasHurt)performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);wasHurt=true;}else wasHurt=false;
        if(state.paused||state.over)drawModal(canvas);
    }canvas.restore();if(isShown())postInvalidateOnAnimation();}
    private void drawControls(Canvas c){
        circle(c,stickX,stickY,69,Color.argb(150,10,22,35));strokeCircle(c,stickX,stickY,69,Color.argb(110,104,197,196),1.2f);strokeCircle(c,stickX,stickY,45,Color.argb(55,104,197,196),1);
        line(c,stickX-56,stickY,stickX+56,stickY,Color.argb(50,121,177,192),1);line(c,stickX,stickY-56,stickX,stickY+56,Color.argb(50,121,177,192),1);circle(c,stickX+knobX,stickY+knobY,27,Color.argb(movePointer>=0?230:150,43,108,119));strokeCircle(c,stickX+knobX,stickY+knobY,27,CYAN,1.2f);centered(c,"移动",stickX,stickY+98,11,MUTED,false);
        // The fire button is drawn with radius 58, but onTouchEvent accepts touches within 77
        // units of its centre.
        float fx=w-100,fy=h-111;circle(c,fx,fy,58,firePointer>=0?Color.argb(225,35,133,132):Color.argb(180,18,60,67));strokeCircle(c,fx,fy,58,CYAN,1.5f);strokeCircle(c,fx,fy,47,Color.argb(90,83,235,213),1);line(c,fx-12,fy-11,fx+12,fy-11,CYAN,2);line(c,fx,fy-23,fx,fy+1,CYAN,2);centered(c,"开火",fx,fy+21,17,WHITE,true);centered(c,"按住连续射击",fx,fy+87,10,MUTED,false);
        // The ring sweeps (1 − cooldown/3)·360 degrees from the top, so a cooldown of 1.5 draws a
        // half circle.
        float dx=w-214,dy=h-90;circle(c,dx,dy,33,Color.argb(180,20,30,50));strokeCircle(c,dx,dy,33,state.dashCooldown>0?MUTED:CYAN,1.1f);centered(c,state.dashCooldown>0?String.format(Locale.US,"%.1f",state.dashCooldown):"冲刺",dx,dy+5,13,state.dashCooldown>0?MUTED:WHITE,true);if(state.dashCooldown>0){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(3);paint.setColor(CYAN);rect.set(dx-33,dy-33,dx+33,dy+33);c.drawArc(rect,-90,(1-state.dashCooldown/3f)*360,false,paint);paint.setStyle(Paint.Style.FILL);} }
    /**
     * The panel is 420×322 and centred, so its top is h/2−161. onTouchEvent uses that same offset
     * to hit-test the buttons below.
     */
    private void drawModal(Canvas c){c.drawColor(Color.argb(192,4,9,20));float pw=420,ph=322,x=w/2-pw/2,y=h/2-ph/2;panel(c,x,y,pw,ph,Color.rgb(13,23,39),Color.argb(160,78,143,156));centered(c,state.over?"MISSION COMPLETE":"SYSTEM PAUSED",w/2,y+40,11,CYAN,true);centered(c,state.over?"再战一局，突破纪录":"休息一下，指挥官",w/2,y+81,25,WHITE,true);
        centered(c,state.over?"得分 "+state.score+"   ·   抵达第 "+state.wave+" 波   ·   击破 "+state.kills:"左侧摇杆移动 · 右侧按住开火",w/2,y+117,14,MUTED,false);
        centered(c,state.over?"最高纪录 "+state.best:"开火会自动瞄准敌人，冲刺期间免疫伤害",w/2,y+143,12,MUTED,false);
        // The primary button spans y+172 to y+221 and the secondary spans y+235 to y+278; these
        // bands must stay in step with the checks in onTouchEvent.
        panel(c,w/2-152,y+172,304,49,CYAN,CYAN);centered(c,state.over?"重 新 出 击":"继 续 战 斗",w/2,y+203,17,INK,true);panel(c,w/2-152,y+235,304,43,Color.rgb(25,39,57),Color.rgb(47,65,82));centered(c,state.over?"退出游戏":"重新开始",w/2,y+262,14,WHITE,false);}
    /**
     * The acting pointer's coordinates are converted to virtual units. Touches are swallowed until
     * the game has started, and a cancel releases every held control.
     */
    @Override public boolean onTouchEvent(MotionEvent e){int action=e.getActionMasked();int idx=e.getActionIndex();float x=e.getX(idx)/scale,y=e.getY(idx)/scale;int id=e.getPointerId(idx);synchronized(state){if(!state.started)return true;if(action==MotionEvent.ACTION_CANCEL){releaseAll();return true;}
        // While paused or over, any touch releases held controls, and only the first finger down
        // can press a button. The primary button restarts or resumes; the secondary finishes the
        // activity or restarts.
        if(state.paused||state.over){releaseAll();if(action==MotionEvent.ACTION_DOWN){float my=y-(h/2-161);if(x>w/2-152&&x<w/2+152&&my>172&&my<221){if(state.over)state.restart();else state.paused=false;}else if(x>w/2-152&&x<w/2+152&&my>235&&my<278){if(state.over)activity.finish();else state.restart();}}return true;}
        // Zones are tried in order: top-right button strip, fire circle, dash circle, then the
        // left 43% below the top 35% for the stick. Fire and stick each claim a pointer only when
        // free.
        if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){if(y<98&&x>w-256){if(x>w-92){state.paused=true;releaseAll();}else if(x>w-168)activity.toggleSound();else state.autoFire=!state.autoFire;}else if(distance(x,y,w-100,h-111)<77&&firePointer<0){firePointer=id;state.firing=true;}else if(distance(x,y,w-214,h-90)<48){state.dashRequested=true;}else if(x<w*.43f&&y>h*.35f&&movePointer<0){movePointer=id;moveStick(x,y);}}
        // Only the stick follows movement. A negative index means no stick pointer is held in this
        // event, so nothing moves.
        if(action==MotionEvent.ACTION_MOVE){int mi=e.findPointerIndex(movePointer);if(mi>=0)moveStick(e.getX(mi)/scale,e.getY(mi)/scale);}
        // Releases are matched by pointer id, so lifting one finger keeps the other control held.
        // The last finger up also reports a click.
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){if(id==movePointer){movePointer=-1;knobX=knobY=0;state.inputX=state.inputZ=0;}if(id==firePointer){firePointer=-1;state.firing=false;}if(action==MotionEvent.ACTION_UP)performClick();}return true;}}
    /**
     * A drag beyond 48 units is scaled back onto the rim: dx=96, dy=0 gives len 96 and k 0.5, so
     * the knob sits at 48 and inputX is 1. The inputs therefore stay within −1 to 1.
     */
    private void moveStick(float x,float y){float dx=x-stickX,dy=y-stickY,len=(float)Math.hypot(dx,dy);if(len>48){float k=48/len;dx*=k;dy*=k;}knobX=dx;knobY=dy;state.inputX=dx/48;state.inputZ=dy/48;}
    /**
     * This clears both pointers, movement, firing and any pending dash request, so no control
     * stays held after a cancel or a modal.
     */
    public void releaseAll(){movePointer=firePointer=-1;knobX=knobY=0;state.inputX=state.inputZ=0;state.firing=false;state.dashRequested=false;}
    @Override public boolean performClick(){super.performClick();return true;}
    private float distance(float ax,float ay,float bx,float by){return(float)Math.hypot(ax-bx,ay-by);}
    /**
     * All helpers share one Paint and one RectF, and each stroking helper restores FILL style
     * afterwards so the next shape fills. centered and rightText measure with the same size and
     * typeface that text then applies.
     */
    private void panel(Canvas c,float x,float y,float width,float height,int fill,int stroke){rounded(c,x,y,width,height,11,fill);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);paint.setColor(stroke);rect.set(x,y,x+width,y+height);c.drawRoundRect(rect,11,11,paint);paint.setStyle(Paint.Style.FILL);}private void smallButton(Canvas c,float x,float y,float width,float height,String label,boolean active){panel(c,x,y,width,height,Color.argb(210,14,27,43),active?Color.argb(130,83,235,213):Color.argb(130,65,88,111));centered(c,label,x+width/2,y+22,11,active?CYAN:MUTED,false);}private void rounded(Canvas c,float x,float y,float width,float height,float r,int colour){paint.setColor(colour);rect.set(x,y,x+width,y+height);c.drawRoundRect(rect,r,r,paint);}private void circle(Canvas c,float x,float y,float r,int colour){paint.setColor(colour);c.drawCircle(x,y,r,paint);}private void strokeCircle(Canvas c,float x,float y,float r,int colour,float width){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(width);circle(c,x,y,r,colour);paint.setStyle(Paint.Style.FILL);}private void line(Canvas c,float x1,float y1,float x2,float y2,int colour,float width){paint.setColor(colour);paint.setStrokeWidth(width);c.drawLine(x1,y1,x2,y2,paint);}private void text(Canvas c,String s,float x,float y,float size,int colour,boolean bold){paint.setColor(colour);paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));paint.setTextAlign(Paint.Align.LEFT);c.drawText(s,x,y,paint);}private void centered(Canvas c,String s,float cx,float y,float size,int colour,boolean bold){text(c,s,cx-paintWidth(s,size,bold)/2,y,size,colour,bold);}private void rightText(Canvas c,String s,float right,float y,float size,int colour){text(c,s,right-paintWidth(s,size,false),y,size,colour,false);}private float paintWidth(String s,float size,boolean bold){paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));return paint.measureText(s);}}
