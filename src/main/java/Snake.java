/*
 * A snake game built as a MIDlet. It has three screens that take turns on one Display: a menu, the
 * playing field and an end screen. startApp shows the menu, and the menu's forward command calls
 * pointgame, which builds a new field. The field's own thread moves the snake and calls gameover
 * when the head leaves the area; the end screen's again command leads back to pointgame. All three
 * screens share the outer fields sound, length and score: the field raises score and length when
 * food is eaten, and the end screen shows the score and resets both. Each screen opens its own
 * looping MIDI player only when sound is 1, and that player is closed before the next screen is
 * shown.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Snake extends MIDlet {
	Display display;
	Menu  menu;
	Point point;
	Game  game;
	int   sound=1;//звук  1-вкл  0-выкл
	/**
	 * Besides the existing note, length+2 is the number of body segments that are drawn and
	 * shifted, so length 0 still gives a two-segment tail.
	 */
	int   length=0;//для добавления длины к хвосту
	int   score=0;//счет игры
		
	 public void startApp(){
		menu=new Menu();
		display=Display.getDisplay(this);
		display.setCurrent(menu);	 
	}
	
	
	/**
	 * Start screen: it draws /a.png on a green background and offers exit, start and sound-toggle
	 * commands.
	 */
	public class Menu extends Canvas implements CommandListener{
		Snake snake;
		Command exit,forward,soundToggle,ass;
	    Image image;
	    Player plr;
	    int soundoff=0;	
	    
	      public Menu(){
	    	  this.snake=Snake.this;
	    	  exit=new Command("выход",Command.BACK,1);
		      addCommand(exit);
		 	  forward=new Command("вперед",Command.OK,2);
		      addCommand(forward);
		      soundToggle=new Command("звук",Command.OK,3);
		      addCommand(soundToggle);
		      setCommandListener(this);
			  try{
			      image=Image.createImage("/a.png");
			    }catch(Exception e){e.printStackTrace();}
			  if(sound==1){
				  try{
						// The menu music is created only if sound is on at construction, and loop
						// count -1 repeats it until it is stopped or closed.
						InputStream    is=this.getClass().getResourceAsStream("/Menu.mid");
					    plr=Manager.createPlayer(is,"audio/midi");
					    plr.realize();
					    plr.prefetch();
					    plr.setLoopCount(-1);
					    plr.start();
					    }catch(Exception e){e.printStackTrace();}					  
				  }
	    	  }
		
	    public void paint(Graphics g){
	        g.setColor(80,200,80);
	        // The fixed 176x220 area matches the bounds the game thread uses for the field.
	        g.fillRect(0,0,176,220);
	        g.setColor(0,0,0);
	        g.drawImage(image,0,0,0);
	    	}  
	    	public void commandAction(Command c, Displayable d) {

				if(c==exit){snake.destroyApp(true);}
				// The menu player is closed before the field is built, so its music does not play
				// over the field's own music.
				if(c==forward){if(plr!=null){plr.close();} snake.pointgame();}
				if(c==soundToggle){
					// Subtracting from 1 flips the shared flag between 1 and 0, which also decides
					// whether the field and end screens open music later.
					sound=1-sound;
					try{
						if(sound==0){plr.stop();}else{plr.start();}
					}catch(Exception e){e.printStackTrace();}
				}
	}}
	
	
	
	/**
	 * Playing field: the head is at (x,y), the body is in bodyX/bodyY and the food is at (xf,yf),
	 * all on a 10-pixel grid; sThread moves the snake and paint draws it and detects eating.
	 */
	public class Point extends Canvas implements CommandListener{
		Snake snake;
		/**
		 * 1 up, 2 down, 3 left, 4 right; keyPressed writes it and the thread reads it on every
		 * tick.
		 */
		int direction;
	    /**
	     * delay is the sleep in milliseconds between moves; foodFlag 0 tells the thread to place
	     * new food on its next tick.
	     */
	    int x,y,xf,yf,delay=200,foodFlag=0;
	    /**
	     * oldX/oldY hold a copy of the body while it is shifted one slot back.
	     */
	    int[] bodyX,bodyY,oldX,oldY;
	    sThread thread;
	    Random rnd;
	    Player plr;
	    
	    

	     public Point(){
	    	 this.snake=Snake.this;
	         direction = 1;
	         x=50;
	         y=50;
	         xf=20;
	         yf=20;
	         // 100 slots are enough: length is capped at 97 and the shift writes up to index
	         // length+2, which is 99.
	         bodyX=new int[100]; 
	         bodyY=new int[100];
	         oldX= new int[100];
	         oldY= new int[100];
	         // Only the first segment is placed, and slot 1 stays at (0,0) until the first move
	         // fills it.
	         bodyX[0]=x-10;
	         bodyY[0]=y;
	         this.setFullScreenMode(true);
	         thread=new sThread();
	         rnd=new Random();
	         setCommandListener(this);
	         thread.start();
	         if(sound==1){
					  try{
							InputStream    is=this.getClass().getResourceAsStream("/play.mid");
						    plr=Manager.createPlayer(is,"audio/midi");
						    plr.realize();
						    plr.prefetch();
						    plr.setLoopCount(-1);
						    plr.start();
						    }catch(Exception e){e.printStackTrace();}					  
					  }
	     }

	           public void paint(Graphics g) {
	                  g.setColor( 85, 200, 85 );
	                  g.fillRect( 0,0,176,220 );
	                  g.setColor( 0,0,0);
	                  for (int i=0; i<snake.length+2; i++){
	                        g.drawRect(bodyX[i],bodyY[i],10,10);
	                        g.fillRect(bodyX[i]+2,bodyY[i]+2,6,6);
	                  }
	                  g.setColor( 255, 0, 0 );
	                  g.drawRect(xf,yf,10,10);
	                  g.fillRect(xf+2,yf+2,6,6);
	                  g.setColor( 0, 0, 255 );
	                  g.drawRect(x,y,10,10);
	                  g.fillRect(x+2,y+2,6,6);
	             // Eating is checked here, once per tick, because the thread forces a paint after
	             // each move. Exact equality works because head and food both lie on multiples of
	             // 10. Each food shortens delay by 2 ms down to a floor of 50, so after 75 foods
	             // 200-150 = 50.
	             if (x==xf && y==yf) {
	                   score=score+1;
	                   snake.length=score;
	                   if(snake.length>97){snake.length=97;}
	                   foodFlag=0;
	                   delay=delay-2;
	                   if(delay<50)delay=50;
	             }
	      }


	    // raw key codes: -1 up, -2 down, -3 left, -4 right
	    public void keyPressed(int keyCode)
	    {
	            // Any direction is accepted, including a reversal, and other keys leave it
	            // unchanged.
	            if (keyCode == -1) {
	           		  direction=1;
	            }
	            if (keyCode == -2) {
	            	  direction=2;
	            }
	            if (keyCode == -3) { 
	            	  direction=3;
	            }
	            if (keyCode == -4) {
	            	  direction=4;
	            }
	    }
	           
	/**
	 * Game loop: it places food if needed, moves the snake one cell, checks the bounds, sleeps,
	 * then repaints.
	 */
	public class sThread extends Thread{
		Point point;
		
		  public sThread(){
	                  this.point= Point.this;
	      }

	      public void run (){
	             for(;;){
	                   try{
	                	   if (point.foodFlag==0) {
	                		   // The remainder is 0..16, so times 10 gives food x from 0 to 160;
	                		   // %21 gives y from 0 to 200.
	                		   point.xf=Math.abs(point.rnd.nextInt())%17;
	                           point.yf=Math.abs(point.rnd.nextInt())%21;
	                           point.xf=point.xf*10;
	                           point.yf=point.yf*10;
	                           point.foodFlag=1;
	                     }
	                     // Each branch copies the body, writes the current head into slot 0,
	                     // shifts the copy one slot back and moves the head 10 pixels. On the
	                     // first tick up from the start, the body becomes (50,50),(40,50) and the
	                     // head becomes (50,40).
	                     if (point.direction==1) {
	                            for (int i=0; i<point.snake.length+2; i++){
	                                   point.oldY[i]=point.bodyY[i];
	                            }
	                            point.bodyY[0]=point.y;
	                            for (int i=0; i<point.snake.length+2;i++){
	                                   point.bodyY[i+1]=point.oldY[i];
	                            }
	                             point.y=point.y -10;
	                            for (int i=0; i<point.snake.length+2; i++){
	                                   point.oldX[i]=point.bodyX[i];
	                            }
	                            point.bodyX[0]=point.x;
	                            for (int i=0; i<point.snake.length+2;i++){
	                                   point.bodyX[i+1]=point.oldX[i];
	                            }
	                   }
	                     // Same shift as the up branch, with the head moving 10 pixels down.
	                     if (point.direction==2) {
	                            for (int i=0; i<point.snake.length+2; i++){
	                                   point.oldY[i]=point.bodyY[i];
	                            }
	                            point.bodyY[0]=point.y;
	                            for (int i=0; i<point.snake.length+2;i++){
	                                   point.bodyY[i+1]=point.oldY[i];
	                            }
	                             point.y=point.y +10;
	                            for (int i=0; i<point.snake.length+2; i++){
	                                   point.oldX[i]=point.bodyX[i];
	                            }
	                            point.bodyX[0]=point.x;
	                            for (int i=0; i<point.snake.length+2;i++){
	                                   point.bodyX[i+1]=point.oldX[i];
	                            }
	                   }
	                     // The x array is shifted before the head moves left, then y is shifted
	                     // without change.
	                     if (point.direction==3) {
	                            for (int i=0; i<point.snake.length+2; i++){
	                                   point.oldX[i]=point.bodyX[i];
	                            }
	                            point.bodyX[0]=point.x;
	                            for (int i=0; i<point.snake.length+2;i++){
	                                   point.bodyX[i+1]=point.oldX[i];
	                            }
	                             point.x=point.x -10;
	                            for (int i=0; i<point.snake.length+2; i++){
	                                   point.oldY[i]=point.bodyY[i];
	                            }
	                            point.bodyY[0]=point.y;
	                            for (int i=0; i<point.snake.length+2;i++){
	                                   point.bodyY[i+1]=point.oldY[i];
	                            }
	                   }
	                     // Same as the left branch, with x increasing.
	                     if (point.direction==4) {
	                            for (int i=0; i<point.snake.length+2; i++){
	                                   point.oldX[i]=point.bodyX[i];
	                            }
	                            point.bodyX[0]=point.x;
	                            for (int i=0; i<point.snake.length+2;i++){
	                                   point.bodyX[i+1]=point.oldX[i];
	                            }
	                             point.x=point.x +10;
	                            for (int i=0; i<point.snake.length+2; i++){
	                                   point.oldY[i]=point.bodyY[i];
	                            }
	                            point.bodyY[0]=point.y;
	                            for (int i=0; i<point.snake.length+2;i++){
	                                   point.bodyY[i+1]=point.oldY[i];
	                            }
	                   }
	                      // The game ends once the head coordinate passes -1 on the left or top,
	                      // reaches 220 on the bottom or goes beyond 176 on the right.
	                      if (point.y<-1) {
	                       	// Returning ends this thread, so a finished field never moves again.
	                       	point.snake.gameover();
	                       	return;
	                      }
	                      if(point.y>=220) {
	                       	point.snake.gameover();
	                       	return;
	                      }
	                      if(point.x<-1) {
	                       	point.snake.gameover();
	                       	return;
	                     }

	                      // Since x moves in steps of 10, 170 is the last allowed column and 180
	                      // ends the game; likewise y stops at 210.
	                      if (point.x>176){
	                        point.snake.gameover();
	                        return;
	                      }
	           // sleep is static and pauses this thread; serviceRepaints then waits for paint, so
	           // the eating check runs before the next move.
	           point.thread.sleep(point.delay);
	                     repaint();
	                     serviceRepaints();
	                   }catch(InterruptedException e){}
	             }    
	      }
	}
		
		
		/**
		 * No commands are added to the full-screen field, so this is never triggered.
		 */
		public void commandAction(Command c, Displayable d) {	

		}
}
	            
	
	
	 /**
	  * End screen: it shows the score on red and offers to play again or exit.
	  */
	 public class Game extends Canvas implements CommandListener{
		Snake snake;
		Command again, exit;
		Player plr;
		  
		public Game(){
			this.snake=Snake.this;
			again=new Command("снова",Command.OK,1);
		    addCommand(again);
		    exit=new Command("выход",Command.BACK,1);
		    addCommand(exit);
		    setCommandListener(this);
			if(sound==1){
				try{
					InputStream    is=this.getClass().getResourceAsStream("/end.mid");
					plr=Manager.createPlayer(is,"audio/midi");
					plr.realize();
					plr.prefetch();
					plr.setLoopCount(-1);
					plr.start();
			          }catch(Exception e){e.printStackTrace();}					  
			    }
		 }
			 
	   public void paint(Graphics g){
	   	   g.setColor(255,0,0);
	   	   g.fillRect(0,0,176,220);  
	   	   g.setColor(0,0,0);
	   	   g.drawString("Твоя Змийка сдохла",20,40,0);
	   	   // It reads the shared outer score, which the field's paint raised.
	   	   g.drawString("Счет: "+score,40,60,0);
	   	   }			
		
		
		
		
	     public void commandAction(Command c, Displayable d) {
	 		if(c==again){
	 			// Both counters are reset before pointgame, so the new field starts with two
	 			// segments and a score of 0.
	 			snake.score=0;
	 			snake.length=0;
	 			if(plr!=null){plr.close();}
	 			pointgame();
	 		}
	 		if(c==exit)    snake.destroyApp(true); 
	     }

	}
	/**
	 * Each call creates a fresh field with new arrays, delay 200 and its own thread, which starts
	 * at once.
	 */
	public void pointgame(){
		point=new Point();
		display= Display.getDisplay(this);
		display.setCurrent(point);
	}

	   public void gameover() {
		  // It runs on the field's thread and closes the field's music before the end screen opens
		  // its own.
		  if(point.plr!=null){point.plr.close();}
		  game=new Game();
		  display=Display.getDisplay(this);
		  display.setCurrent(game);	   	  
	   }
	   
	   
		 public void pauseApp(){}
		
		 /**
		  * The flag is ignored; the MIDlet always reports itself destroyed.
		  */
		 public void destroyApp(boolean unconditional){
			notifyDestroyed();	
		}
}
