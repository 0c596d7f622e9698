/*
 * Runs a touch-controlled football game in which fourteen flies push a ball around a field drawn
 * on a SurfaceView. A background MyThread loops while running: under the holder lock it calls
 * corre() to advance the simulation, but only when inicia is 1, and then calls onDraw to render
 * the frame. corre moves each fly toward its target, sets targets for the active flies and through
 * ai(), separates overlapping flies, steps the ball with cbola.calcu and resolves fly–ball
 * contacts. When cbola.calcu detects a goal or a stalled ball, it resets play through myini and
 * then myinitotal. The outer Activity's fields carry the shared state: the phase in inicia (-1
 * title screen, 0 waiting for a tap, 1 playing), esgol, the scores, the active-fly indices and the
 * bitmaps; touches move the phase forward and pick the player's fly.
 */
package com.peltevik.Andrflyball;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;


public class Andrflyball extends Activity {

    /**
     * Screen size in pixels, taken from the display metrics when the view is built.
     */
    float xmax, ymax;
    /**
     * escalax is xmax/600 and scales almost every size, vertical ones included; escalay is
     * ymax/1000 and is used only for the kickoff rows in coloca.
     */
    float escalax, escalay;
    Paint paint;
    Paint paint1;
    /**
     * campo holds the pre-rendered field, which is copied to the screen every frame after the
     * title screen; bbola is the ball image.
     */
    Bitmap campo, bbola;
    /**
     * Game phase: -1 title or help screen, 0 stopped and waiting for a tap (at the start, after a
     * goal or after a stall), 1 simulation running.
     */
    int inicia;
    andrflyballview myview;
    final String mversion = "Version 2.6";

    float ddy;

    /**
     * The two flies that are highlighted and sent straight at the ball. The player sets iactivo by
     * tapping a fly from 7 to 13; corre sets iactivo0 to 1 or 6.
     */
    int iactivo0 = 6, iactivo = 13;
    /**
     * Set by onResume and surfaceCreated, cleared by onPause and surfaceDestroyed. onDraw draws
     * nothing while it is false, and corre calls cfly.calcu only while it is true.
     */
    boolean esrun = false;
    /**
     * Indexed as frame + iteam*2: entries 0–1 are the two animation frames of the upper team and
     * 2–3 those of the lower team. moscaportero uses the same layout for flies 0 and 7.
     */
    Bitmap[] mosca = new Bitmap[4];
    Bitmap[] moscaportero = new Bitmap[4];

    /**
     * Flies 0–6 form the upper team and 7–13 the lower team; num_flyv bounds the loops in corre
     * and onDraw.
     */
    final int NUM_FLY = 14;
    int num_flyv = NUM_FLY;
    /**
     * Starting speed factor; at 0 every fly begins a reset with v = 0.
     */
    float speed = 0;

    /**
     * corre skips its whole step while finito is true or contnodown is positive.
     */
    boolean finito = false;
    int contnodown = 0;

    /**
     * Records whether the last stop came from a goal, which selects the message onDraw shows in
     * phase 0.
     */
    boolean esgol = false;

    /**
     * mmind (0 or 1) is chosen on the title screen; it swaps the image sets between the teams,
     * decides which score each goal credits and sets the scoreboard order. eshelp 1 shows the help
     * page.
     */
    int mmind = 0, eshelp = 0;

    int bargoles = 0, madgoles = 0;

    // Rutinas básicas de cargar bitmaps
    public Bitmap myloadbm(int ilocal) {
        // Decodes a raw resource into a Bitmap. The finally closes the stream even if decoding
        // throws, and a failure to close is ignored.
        Bitmap retorno2;
        InputStream is;

        is = getResources().openRawResource(ilocal);
        try {
            retorno2 = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return (retorno2);
    }

    /**
     *
     *
     *
     * Programa principal
     *
     * @param savedInstanceState
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view's constructor sets up geometry, bitmaps, flies and the ball; inicia -1 then
        // shows the title screen.
        super.onCreate(savedInstanceState);
        myview = new andrflyballview(this);
        setContentView(myview);
        inicia = -1;
    }

    /**
     * Pausa y Parada
     */

    @Override
    protected void onResume() {
        esrun = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the activity ends it through finish() rather than keeping the match for a later
        // resume.
        esrun = false;
        finish();
        super.onPause();
    }

    /**
     * Render loop. Each pass locks the canvas, advances the game when inicia is 1, draws the frame
     * and posts it, and keeps going until setRunning(false).
     */
    class MyThread extends Thread {
        private final SurfaceHolder _surfaceHolder;
        private final andrflyballview _panel;
        /**
         * volatile so that the loop sees the false written by surfaceDestroyed on the UI thread.
         */
        private volatile boolean _run = false;

        public MyThread(SurfaceHolder surfaceHolder, andrflyballview panel) {
            _surfaceHolder = surfaceHolder;
            _panel = panel;
        }

        public void setRunning(boolean run) {
            _run = run;
        }

        @Override
        public void run() {
            Canvas c;
            while (_run) {
                c = null;
                try {
                    // The finally posts the canvas only when one was obtained, so the surface is
                    // unlocked even if stepping or drawing throws.
                    c = _surfaceHolder.lockCanvas(null);
                    // The touch handler takes the same holder lock when it boosts the ball, so
                    // that change never lands in the middle of a step.
                    synchronized (_surfaceHolder) {

                        if (inicia == 1) {
                            _panel.corre();
                        }
                        _panel.onDraw(c);
                    }
                } finally {

                    if (c != null) {
                        _surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
    }

    /**
     *
     * Nivel principal: vista Bitmap, bola y array de moscas
     *
     */

    /**
     *
     * Estructura de bola
     *
     */
    public class cbola {
        /**
         * x and y are the centre and vx and vy the per-frame velocity in pixels. xa and ya hold
         * the previous centre for stall detection, and ticsparado counts consecutive near-still
         * frames.
         */
        float x, y, anchobola, vx, vy;
        float xa, ya, ticsparado, maxticsparado;
        RectF rrbola;

        public cbola() {
            rrbola = new RectF();
            // anchobola is the ball's full drawn size: pinta spans x ± anchobola/2. At escalax 1.8
            // it is 43.2 px.
            anchobola = 24 * escalax;
            x = xmax / 2;
            y = ymax / 2;
            vy = 0;
            vx = 0;
            ticsparado = 0;
            maxticsparado = 120;
        }

        public void calcu() {
            // Friction acts on each axis on its own: a component above 4*escalax loses 2% per
            // frame, while slower ones keep their speed. With escalax 1, a vx of 10 becomes 9.8.
            if (Math.abs(vx) > escalax * 4) {
                vx = vx * 0.98f;
            }
            if (Math.abs(vy) > escalax * 4) {
                vy = vy * 0.98f;
            }

            x = x + vx;
            y = y + vy;
            // The side walls bounce the centre at 4*anchobola (96*escalax) from the edge. Top and
            // bottom bounce at anchobola/2, so the ball can reach the goal lines.
            if (x < anchobola * 4) {
                // With anchobola 43.2 px the centre is held at least 172.8 px from each side, and
                // the speed reverses.
                x = anchobola * 4;
                vx = -vx;
            } else if (x > xmax - anchobola * 4) {
                x = xmax - anchobola * 4;
                vx = -vx;
            }
            if (y < anchobola / 2) {
                y = anchobola / 2;
                vy = -vy;
            } else if (y > ymax - anchobola / 2) {
                y = ymax - anchobola / 2;
                vy = -vy;
            }
            // A frame counts as still when the ball moved less than 2*escalax on both axes. After
            // more than 120 consecutive still frames, play is reset.
            if ((Math.abs(x - xa) < escalax * 2) && (Math.abs(y - ya) < escalax * 2)) {
                ticsparado++;
            } else {
                ticsparado = 0;
            }
            xa = x;
            ya = y;
            // The stall test comes first, so a stalled ball lying in a goal mouth does not score.
            // Each reset sets inicia to 0, which stops corre until the next tap; myini recentres
            // the ball and myinitotal returns the flies to kickoff.
            if (ticsparado > maxticsparado) {
                inicia = 0;
                esgol = false;
                myview.myini();
                myview.myinitotal();
            } else if (y < escalax * 48 && x > xmax / 2 - xmax / 8 && x < xmax / 2 + xmax / 8) {
                inicia = 0;
                esgol = true;
                myview.myini();
                myview.myinitotal();
                if (mmind == 0) {
                    bargoles++;
                } else {
                    madgoles++;
                }
            } else if (y > ymax - escalax * 48 && x > xmax / 2 - xmax / 8 && x < xmax / 2 + xmax / 8) {
                inicia = 0;
                esgol = true;
                myview.myini();
                myview.myinitotal();
                if (mmind == 1) {
                    bargoles++;
                } else {
                    madgoles++;
                }
            }
        }

        public void pinta(Canvas canvas) {

            // Scales bbola into a square with sides of anchobola, centred on the ball.
            rrbola.left = x - anchobola / 2;
            rrbola.right = x + anchobola / 2;
            rrbola.top = y - anchobola / 2;
            rrbola.bottom = y + anchobola / 2;

            canvas.drawBitmap(bbola, null, rrbola, paint);
        }
    }

    /**
     *
     * Clase de cada mosca
     *
     */
    class cfly {
        /**
         * xtar and ytar are the point the fly steers toward; they are set by myini, ai() or corre.
         */
        float xtar, ytar; // Orden de seguir a una coordenada
        float vx, vy; // velocidad x,y, angulo orientación: slider velocidad
        /**
         * w2 and h2 are half the drawn width and height; rot is the heading in degrees. v is
         * normally negative, so the fly moves along rot+180°.
         */
        float w2, h2, x, y, v, rot;
        float PI = 3.1415927f;
        int esok = 0; // ok, en destino.
        RectF rrmosca = new RectF();
        RectF oval = new RectF();
        /**
         * Box the fly's centre is kept in, shrunk by w2 and h2; myini sets it for each fly's role.
         */
        float xminlim, xmaxlim, yminlim, ymaxlim;
        float d = 1000; // distancia al target
        int vpatas = 0;
        int rvpatas = 0;
        int iframe = 0;
        int iteam; // 0 = equipo de arriba; 1 = equipo de abajo
        int iorden; // índice de la mosca
        /**
         * Only flies with status 1 move or are drawn.
         */
        int status = 1; // 1= activo 0= eliminado
        int dado = 0; // cuenta atrás hasta eliminar; 0 = sin cuenta
        float altomosca, anchomosca;
        /**
         * Set when the fly is constructed, after escalax is known; it caps the active flies' speed
         * at 4*escalax.
         */
        float minv = -escalax * 4;

        public cfly() {
        }

        public void calcu() {

            if (status == 1) { // activa
                // Leg animation counter: it counts down from rvpatas to 0 and then reloads. With
                // rvpatas 0 it is 0 every frame and corre flips the frame each time; with rvpatas
                // 1 it flips every other frame.
                if (vpatas > 0) {
                    vpatas = vpatas - 1;
                } else {
                    vpatas = rvpatas;
                }
                // Velocity comes from the v and rot of the previous step; the new v is computed
                // after the move.
                vx = v * (float) Math.cos(rot * PI / 180);
                vy = v * (float) Math.sin(rot * PI / 180);

                // d is the distance to the target divided by 25, capped at 4*escalax. With escalax
                // 1, a target 50 px away gives d = 2 and v = -2, one 500 px away gives d = 4 and v
                // = -4, and within 25 px d ≤ 1, so the fly stops and sets esok.
                d = (float) Math.sqrt((x - xtar) * (x - xtar) + (y - ytar) * (y - ytar)) / 25;
                if (d > escalax * 4) {
                    d = escalax * 4;
                }

                if (d > escalax) { // aún lejos del objetivo
                    x = x + vx;
                    y = y + vy;

                    if (x > xmaxlim - w2) {
                        x = xmaxlim - w2;
                    } else if (x < xminlim + w2) {
                        x = xminlim + w2;
                    }
                    if (y > ymaxlim - h2) {
                        y = ymaxlim - h2;
                    } else if (y < yminlim + h2) {
                        y = yminlim + h2;
                    }
                    // cuando y como se aceleran.
                    rvpatas = 0;
                    if (d < escalax * 2) {
                        rvpatas = 1;
                    }
                    // On screens wider than 1000 px the speed is cut to three quarters.
                    if (xmax > 1000) {
                        v = -d * escalax * 0.75f;
                    } else {
                        v = -d * escalax;
                    }

                    // Both active flies keep at least full speed (v ≤ -4*escalax) however close
                    // they are to their target.
                    if (iorden == iactivo) {
                        if (v > minv) {
                            v = minv;
                        }
                    } else if (iorden == iactivo0) {
                        if (v > minv) {
                            v = minv;
                        }
                    }

                    // Turns by the target offset perpendicular to the heading, divided by
                    // 10*escalax, so the direction of motion (rot+180) swings toward the target.
                    // With escalax 1, a 50 px side offset turns the fly 5° this frame.
                    rot -= (float) ((x - xtar) * (Math.sin(rot * PI / 180)) - (y - ytar) * (Math.cos(rot * PI / 180))) / 10 / escalax;
                } else {
                    esok = 1;
                }
                // Once a positive dado counts down to 0, status 0 removes the fly from stepping
                // and drawing.
                if (dado > 0) {
                    dado -= 1;
                    if (dado == 0) {
                        status = 0;
                    }
                }
            }
        }

        /**
         * Pintar mosca
         * @param canvas
         */
        public void pinta(Canvas canvas, int ind) {

            if (status == 1) {
                // Clearing the matrix first keeps the rotations of successive flies from adding
                // up.
                canvas.setMatrix(null);
                canvas.rotate(rot, x, y);

                rrmosca.left = x - w2;
                rrmosca.right = x + w2;
                rrmosca.top = y - h2;
                rrmosca.bottom = y + h2;
                // Keeper 0 uses moscaportero frames 0–1 and keeper 7 uses frames 2–3; every other
                // fly picks its team's pair in mosca. ind is iframe, which is 0 or 1.
                if (iorden == 0 || iorden == 7) {

                    if (iorden == 0) {
                        canvas.drawBitmap(moscaportero[ind], null, rrmosca, paint);
                    } else {
                        canvas.drawBitmap(moscaportero[ind + 2], null, rrmosca, paint);
                    }
                } else {
                    canvas.drawBitmap(mosca[ind + iteam * 2], null, rrmosca, paint);
                }
                if (iorden == iactivo || iorden == iactivo0) {
                    // The colour also sets alpha 100 on the shared paint; alpha is put back to 255
                    // because the same paint draws the bitmaps and the text.
                    paint.setColor(Color.argb(100, 50, 0, 150));
                    oval.left = x - w2;
                    oval.right = x + w2;
                    oval.top = y - h2;
                    oval.bottom = y + h2;
                    canvas.drawOval(oval, paint);
                    paint.setAlpha(255);
                }

            }
        }
    }

    ////////////////////////////
    //
    // Clase grande
    // clase de vista (principal)
    //
    public class andrflyballview extends SurfaceView implements
            SurfaceHolder.Callback {

        private final MyThread _thread;
        cfly[] mfly = new cfly[NUM_FLY];// array de moscas
        cbola mbola;
        /**
         * Elapsed match time as hh:mm:ss, rebuilt at the end of each corre step.
         */
        String sstime = "";
        /**
         * Start time in milliseconds, set by initiempo when a team order is chosen.
         */
        long initime;
        /**
         * Draws into campo; it is used only by creacampo.
         */
        Canvas mcanvas;
        RectF roval, rversus, rhelp;


        //////////////////////////////////////////
        //
        // la vista en si misma
        //
        public andrflyballview(Context context) {
            super(context);

            SurfaceHolder holder = getHolder();
            holder.addCallback(this);
            _thread = new MyThread(holder, this);

            setFocusable(true);
            setFocusableInTouchMode(true);


            xmax = getResources().getDisplayMetrics().widthPixels;
            ymax = getResources().getDisplayMetrics().heightPixels;
            // Sizes are scaled to a 600 px wide reference: a 1080 px wide screen gives escalax
            // 1.8.
            escalax = xmax / 600;
            escalay = ymax / 1000;

            paint = new Paint();
            paint1 = new Paint();
            paint.setTextSize(32 * escalax);
            paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
            paint.setStyle(Paint.Style.STROKE);

            roval = new RectF();
            // Centre circle of radius xmax/8; its vertical extent also uses xmax, so it stays
            // round.
            roval.left = xmax / 2 - xmax / 8;
            roval.right = xmax / 2 + xmax / 8;
            roval.top = ymax / 2 - xmax / 8;
            roval.bottom = ymax / 2 + xmax / 8;
            float dx0 = escalax * 220;

            // Button 64*escalax tall centred at ymax*2/3 - 8*escalax. pantini moves its top and
            // bottom to draw the second button, and onTouchEvent tests bands of ±32*escalax around
            // ymax*2/3 and ymax*5/6.
            rversus = new RectF();
            rversus.left = xmax / 2 - dx0;
            rversus.right = xmax / 2 + dx0;
            rversus.top = ymax / 2 - escalax * 32 + ymax / 6 - escalax * 8;
            rversus.bottom = ymax / 2 + escalax * 32 + ymax / 6 - escalax * 8;

            // Help button, 160*escalax wide, centred just above mid-screen; its tap band is ymax/2
            // ± 32*escalax.
            rhelp = new RectF();
            rhelp.left = xmax / 2 - escalax * 80;
            rhelp.right = xmax / 2 + escalax * 80;
            rhelp.top = ymax / 2 - escalax * 32 - escalax * 8;
            rhelp.bottom = ymax / 2 + escalax * 32 - escalax * 8;

            // Carga la bola y las moscas
            bbola = myloadbm(R.raw.bol00);
            // Loads the image sets for mmind 0; they are loaded again once the player chooses a
            // team order.
            ponebitmaps(context, mmind);
            // Crea el lienzo donde pintar las líneas del campo
            campo = Bitmap.createBitmap((int) xmax, (int) ymax, Bitmap.Config.ARGB_8888);
            mcanvas = new Canvas(campo);
            creacampo();


            for (int ii = 0; ii < NUM_FLY; ii++) {
                mfly[ii] = new cfly();
                // These random starts are replaced by coloca once myinitotal runs at the end of
                // the constructor.
                mfly[ii].x = xmax / 10 + (float) Math.random() * xmax * 0.8f;
                mfly[ii].y = ymax / 10 + (float) Math.random() * ymax * 0.8f;
                mfly[ii].rot = (float) Math.random() * 180;
                mfly[ii].v = speed * escalax;
                mfly[ii].xtar = -1;
                mfly[ii].ytar = -1;
                mfly[ii].altomosca = 40 * escalax;
                // Height is 40*escalax and width follows a 128:91 aspect, so at escalax 1 a fly is
                // about 56×40 px.
                mfly[ii].anchomosca = mfly[ii].altomosca * 128 / 91;
                mfly[ii].w2 = mfly[ii].anchomosca / 2;
                mfly[ii].h2 = mfly[ii].altomosca / 2;
                mfly[ii].iorden = ii;
                if (ii < NUM_FLY / 2) {
                    mfly[ii].iteam = 0;
                } else {
                    mfly[ii].iteam = 1;
                }
            }
            // The ball must exist before myini, which writes its fields and reads anchobola.
            mbola = new cbola();

            /**
             *
             *
             * Inicializamos todo
             */
            myini(); // inicializar el juego
            // myini sets the movement limits, the targets and the ball; myinitotal then places the
            // flies in the kickoff formation.
            myinitotal();

        }/// Fin de andrflyballview

        /**
         *
         * Función para modificar el estado del juego
         *
         */
        public void corre() {

            if (contnodown > 0 || finito) {
                return;
            }

            // The computer side's chasing fly is 1 while the ball is in the top third of the field
            // and 6 otherwise.
            if (mbola.y < ymax / 3) {
                iactivo0 = 1;
            } else {
                iactivo0 = 6;
            }
            for (int i = 0; i < num_flyv; i++) {
                // Because calcu runs before the targets below are set, those targets take effect
                // on the next step.
                if (esrun) {
                    mfly[i].calcu();
                    // The frame alternates between 0 and 1 each time the leg counter reaches 0.
                    if (mfly[i].vpatas == 0) {
                        mfly[i].iframe++;
                        if (mfly[i].iframe > 1) {
                            mfly[i].iframe = 0;
                        }
                    }

                } else {
                    // When not running, a fly that reached its target (esok 1) gets a random new
                    // target and speed (speed/2+7)*escalax, with 8*escalax more for keepers 0 and
                    // 7.
                    if (mfly[i].esok > 1) {
                        mfly[i].esok--;
                    } else if (mfly[i].esok == 1) {
                        mfly[i].esok = 1;
                        mfly[i].xtar = (float) Math.random() * xmax;
                        mfly[i].ytar = (float) Math.random() * ymax;
                        mfly[i].v = (speed / 2 + 7) * escalax;
                        mfly[i].d = 1000;
                        if (i == 0 || i == 7) {
                            mfly[i].v = mfly[i].v + 8 * escalax;
                        }
                    }
                }

                if (i == iactivo || i == iactivo0) {


                    // The active fly aims beside the ball by up to one ball size, in proportion to
                    // its own offset from the centre line: anchobola at x = xmax, 0 at the centre.
                    float dx = (mfly[i].x - xmax / 2) / xmax * 2 * mbola.anchobola;
                    mfly[i].xtar = mbola.x + dx;
                    // An upper-team fly that is below the ball aims ddy above it, circling round
                    // to get behind it before pushing down; once it is above the ball it aims at
                    // the ball itself. With escalax 1 the detour point is 88 px above the ball.
                    // The lower team mirrors this below the ball.
                    if (i < 7) {
                        if (mfly[i].y > mbola.y) {
                            mfly[i].ytar = mbola.y - ddy;
                        } else {
                            mfly[i].ytar = mbola.y;
                        }

                    }
                    if (i > 6) {
                        if (mfly[i].y < mbola.y) {
                            mfly[i].ytar = mbola.y + ddy;
                        } else {
                            mfly[i].ytar = mbola.y;
                        }
                    }
                }
            }
            // ai() overwrites the targets of flies 0–3 and 7–10, so the chase targets set above
            // survive only for flies 4–6 and 11–13.
            ai();

            double d;
            float w2 = mfly[0].w2;
            int ii, jj;

            // si las moscas se chocan,se apartan las moscas entre si;
            //
            for (ii = 0; ii < num_flyv; ii++) {
                jj = ii + 1;
                while (jj < num_flyv) {
                    d = Math.sqrt((mfly[ii].x - mfly[jj].x) * (mfly[ii].x - mfly[jj].x) + (mfly[ii].y - mfly[jj].y) * (mfly[ii].y - mfly[jj].y));
                    while (d < w2) {
                        if (mfly[ii].x > mfly[jj].x) {
                            mfly[ii].x = mfly[ii].x + 0.5f;
                            mfly[jj].x = mfly[jj].x - 0.5f;
                        } else {
                            mfly[ii].x = mfly[ii].x - 0.5f;
                            mfly[jj].x = mfly[jj].x + 0.5f;
                        }
                        if (mfly[ii].y > mfly[jj].y) {
                            mfly[ii].y = mfly[ii].y + 0.5f;
                            mfly[jj].y = mfly[jj].y - 0.5f;
                        } else {
                            mfly[ii].y = mfly[ii].y - 0.5f;
                            mfly[jj].y = mfly[jj].y + 0.5f;
                        }
                        d = Math.sqrt((mfly[ii].x - mfly[jj].x) * (mfly[ii].x - mfly[jj].x) + (mfly[ii].y - mfly[jj].y) * (mfly[ii].y - mfly[jj].y));
                    }
                    jj++;
                }

            }
            // choque entre mosca y balon.
            // la mosca empuja a la bola "vx" y "vy"
            //
            mbola.calcu();
            int nf = 0;
            for (ii = 0; ii < num_flyv; ii++) {
                d = Math.sqrt((mfly[ii].x - mbola.x) * (mfly[ii].x - mbola.x) + (mfly[ii].y - mbola.y) * (mfly[ii].y - mbola.y));
                // A fly touches the ball when their centres are closer than half the sum of the
                // ball's anchobola (its full size) and the fly's w2 (half its width). Each step
                // pushes both apart by 0.5 px per axis, so after the loop d is at least that
                // distance and never zero.
                if (d < (mbola.anchobola + w2) / 2) {
                    nf++;
                    while (d < (mbola.anchobola + w2) / 2) {
                        if (mfly[ii].x > mbola.x) {
                            mfly[ii].x = mfly[ii].x + 0.5f;
                            mbola.x = mbola.x - 0.5f;
                        } else {
                            mfly[ii].x = mfly[ii].x - 0.5f;
                            mbola.x = mbola.x + 0.5f;
                        }
                        if (mfly[ii].y > mbola.y) {
                            mfly[ii].y = mfly[ii].y + 0.5f;
                            mbola.y = mbola.y - 0.5f;
                        } else {
                            mfly[ii].y = mfly[ii].y - 0.5f;
                            mbola.y = mbola.y + 0.5f;
                        }
                        d = Math.sqrt((mfly[ii].x - mbola.x) * (mfly[ii].x - mbola.x) + (mfly[ii].y - mbola.y) * (mfly[ii].y - mbola.y));
                    }
                    float ang, dis, cos, sen;
                    // cos and sen form the unit vector from the ball to the fly. dis is the fly's
                    // speed along that line and ang the ball's speed across it. The ball keeps its
                    // cross component, and its component along the line is replaced by 0.9*dis.
                    // Example: a fly directly to the right (cos 1, sen 0) moving at vx -3 sets the
                    // ball's vx to -2.7 and leaves its vy unchanged.
                    cos = (mfly[ii].x - mbola.x) / (float) d;
                    sen = (mfly[ii].y - mbola.y) / (float) d;
                    dis = mfly[ii].vx * cos + mfly[ii].vy * sen;     // proyección de la velocidad de la mosca sobre la línea de choque
                    ang = mbola.vy * cos - mbola.vx * sen;
                    mbola.vx = 0.9f * dis * cos - ang * sen;
                    mbola.vy = 0.9f * dis * sen + ang * cos;

                }
            }

            // When more than two flies touch the ball in one step, the ball is nudged escalax
            // toward the vertical centre line, which breaks up a crowd.
            if (nf > 2) {
                if (mbola.x > xmax / 2) {
                    mbola.x = mbola.x - escalax;
                } else {
                    mbola.x = mbola.x + escalax;
                }
            }

            sstime = sstiempo();
        }
        // Fin de corre

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int i;
            float x, y;
            float d, dmin;

            // Only the touch-down action does anything; the method returns true so that the view
            // keeps receiving the gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    x = event.getX();
                    y = event.getY();
                    // Any tap closes the help page.
                    if (eshelp == 1) {
                        eshelp = 0;
                    } else if (inicia == -1) {
                        // Title screen: the band at ymax*2/3 picks mmind 0 and the one at ymax*5/6
                        // picks mmind 1; both start the clock, reload the images for that choice
                        // and move to phase 0. The middle band opens help, and any other tap is
                        // ignored.
                        if (y < ymax * 2 / 3 + escalax * 32 && y > ymax * 2 / 3 - escalax * 32) {
                            mmind = 0;
                            initiempo();
                        } else if (y < ymax * 2 / 3 + escalax * 32 + ymax / 6 && y > ymax * 2 / 3 - escalax * 32 + ymax / 6) {
                            mmind = 1;
                            initiempo();
                        } else if (y < ymax / 2 + escalax * 32 && y > ymax / 2 - escalax * 32) {
                            eshelp = 1;
                            return true;
                        } else {
                            return true;
                        }
                        ponebitmaps(getApplicationContext(), mmind);

                        inicia = 0;
                    } else if (inicia == 0) {
                        // In phase 0 any tap starts play. Clearing ticsparado also ends the
                        // stalled state that onDraw uses to choose its message.
                        inicia = 1;
                        mbola.ticsparado = 0;
                    } else {
                        //
                        // Selección de la mosca con el dedo
                        //
                        dmin = escalax * 400;
                        for (i = 0; i < num_flyv; i++) {
                            d = (mfly[i].x - x) * (mfly[i].x - x) + ((mfly[i].y - y) * (mfly[i].y - y));
                            if (d < dmin) {
                                if (i > 6) {
                                    if (iactivo != i) {
                                        iactivo = i;
                                    } else {
                                        // The render thread steps the ball under the holder lock.
                                        synchronized (getHolder()) {
                                            // Friction then takes 2% per frame off any component
                                            // above 4*escalax, so a boost from vx 2 to 8 fades
                                            // back over the following frames.
                                            mbola.vx = mbola.vx * 4;
                                            mbola.vy = mbola.vy * 4;
                                        }
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;

            }
            return true;

        }

        public void ponebitmaps(Context ctx, int kind) {

            // Evita pérdida de memoria reciclando el bitmap escogido
            //
            for (int i = 0; i < 4; i++) {
                if (mosca[i] != null) {
                    mosca[i].recycle();
                }
                if (moscaportero[i] != null) {
                    moscaportero[i].recycle();
                }
            }
            //
            // Una u otra mosca: BARCELONA--MADRID
            //
            if (kind == 0) {
                mosca[0] = myloadbm(R.raw.moscatarot);
                mosca[1] = myloadbm(R.raw.moscatarot01);
                mosca[2] = myloadbm(R.raw.moscatarot2);
                mosca[3] = myloadbm(R.raw.moscatarot012);
                moscaportero[0] = myloadbm(R.raw.portero0);
                moscaportero[1] = myloadbm(R.raw.portero1);
                moscaportero[2] = myloadbm(R.raw.portero2);
                moscaportero[3] = myloadbm(R.raw.portero3);
            } else {
                // kind 1 gives the upper team (iteam 0, slots 0–1) the images kind 0 gives the
                // lower team, and swaps the keepers' images the same way.
                mosca[2] = myloadbm(R.raw.moscatarot);
                mosca[3] = myloadbm(R.raw.moscatarot01);
                mosca[0] = myloadbm(R.raw.moscatarot2);
                mosca[1] = myloadbm(R.raw.moscatarot012);

                moscaportero[2] = myloadbm(R.raw.portero0);
                moscaportero[3] = myloadbm(R.raw.portero1);
                moscaportero[0] = myloadbm(R.raw.portero2);
                moscaportero[1] = myloadbm(R.raw.portero3);
            }

        }

        /**
         *
         *
         * Creación del campo
         */
        public void creacampo() {
            mcanvas.drawColor(Color.rgb(0, 150, 50));
            paint1.setStyle(Paint.Style.STROKE);
            paint1.setColor(Color.LTGRAY);
            paint1.setStrokeWidth(3);

            // Halfway line and centre circle, 3 px wide.
            mcanvas.drawLine(0, ymax / 2, xmax, ymax / 2, paint1);
            mcanvas.drawOval(roval, paint1);
            paint1.setStrokeWidth(1);
            paint1.setStyle(Paint.Style.FILL_AND_STROKE);
            RectF rr = new RectF();
            // A light grey box 2*escalax wider and 1*escalax deeper than each black goal box,
            // leaving a grey rim around it. Its top starts at -8*escalax, off screen, so only the
            // corners facing the field are rounded.
            rr.left = xmax / 2 - xmax / 8 - escalax * 2;
            rr.right = xmax / 2 + xmax / 8 + escalax * 2;
            rr.top = escalax * -8;
            rr.bottom = escalax * 48 + escalax;
            mcanvas.drawRoundRect(rr, escalax * 16, escalax * 16, paint1);
            rr.top = ymax - escalax * 48 - escalax;
            rr.bottom = 8 * escalax + ymax;
            mcanvas.drawRoundRect(rr, escalax * 16, escalax * 16, paint1);
            paint1.setColor(Color.BLACK);
            // The black goal boxes span the central quarter of the width and are 48*escalax deep,
            // the same area cbola.calcu tests for a goal.
            rr.left = xmax / 2 - xmax / 8;
            rr.right = xmax / 2 + xmax / 8;
            rr.top = escalax * -8;
            rr.bottom = escalax * 48;
            mcanvas.drawRoundRect(rr, escalax * 16, escalax * 16, paint1);
            rr.top = ymax - escalax * 48;
            rr.bottom = 8 * escalax + ymax;
            mcanvas.drawRoundRect(rr, escalax * 16, escalax * 16, paint1);
        }

        /**
         * Resets each fly's random target, speed, status, countdown and movement box, then narrows
         * the boxes by role and centres the stopped ball. Fly positions are left as they are;
         * coloca sets those.
         */
        public void myini() {
            int i;
            for (i = 0; i < NUM_FLY; i++) {
                mfly[i].esok = 0;
                mfly[i].xtar = (float) Math.random() * xmax;
                mfly[i].ytar = (float) Math.random() * ymax;
                mfly[i].v = speed * escalax;
                mfly[i].d = 1000;
                mfly[i].status = 1;
                mfly[i].dado = 0;
                mfly[i].xminlim = 0;
                mfly[i].xmaxlim = xmax;
                mfly[i].yminlim = 0;
                mfly[i].ymaxlim = ymax;
            }
            // Keepers 0 and 7 stay inside the goal-mouth width. Fly 1 keeps to the upper half and
            // fly 8 to the lower half, both within the middle half of the width.
            mfly[0].xminlim = xmax / 2 - xmax / 8;
            mfly[0].xmaxlim = xmax / 2 + xmax / 8;
            mfly[7].xminlim = xmax / 2 - xmax / 8;
            mfly[7].xmaxlim = xmax / 2 + xmax / 8;
            mfly[1].ymaxlim = ymax / 2;
            mfly[8].yminlim = ymax / 2;

            mfly[1].xminlim = xmax / 4;
            mfly[1].xmaxlim = 3 * xmax / 4;
            mfly[8].xminlim = xmax / 4;
            mfly[8].xmaxlim = 3 * xmax / 4;

            // Flies 2 and 9 keep to the left half and flies 3 and 10 to the right half, each
            // barred from the quarter of the field nearest the opposite goal.
            mfly[2].ymaxlim = 3 * ymax / 4;
            mfly[3].ymaxlim = 3 * ymax / 4;
            mfly[9].yminlim = ymax / 4;
            mfly[10].yminlim = ymax / 4;
            mfly[2].xmaxlim = xmax / 2;
            mfly[9].xmaxlim = xmax / 2;
            mfly[3].xminlim = xmax / 2;
            mfly[10].xminlim = xmax / 2;

            // Flies 6 and 13 cannot enter the quarter of the field nearest their own goal.
            mfly[6].yminlim = ymax / 4;
            mfly[13].ymaxlim = 3 * ymax / 4;

            mbola.x = xmax / 2;
            mbola.y = ymax / 2;
            mbola.vx = 0;
            mbola.vy = 0;
            // ddy is twice the ball size plus the fly height: 88 px at escalax 1.
            ddy = (mbola.anchobola + mfly[0].h2) * 2;
        }

        /**
         * Repeats myini's per-fly resets but keeps the movement boxes, then places the flies at
         * kickoff.
         */
        public void myinitotal() {
            int i;
            for (i = 0; i < NUM_FLY; i++) {
                mfly[i].esok = 0;
                mfly[i].xtar = (float) Math.random() * xmax;
                mfly[i].ytar = (float) Math.random() * ymax;
                mfly[i].v = speed * escalax;
                mfly[i].d = 1000;
                mfly[i].status = 1;
                mfly[i].dado = 0;
            }
            coloca();

        }

        public void coloca() {
            // Kickoff formation: keeper, then a row of three, then a row of two, then one forward,
            // at 100, 200, 300 and 400 of the 1000-unit height. The lower team mirrors it from the
            // bottom. With ymax 2000 the rows fall at 200, 400, 600 and 800 px.
            mfly[0].x = xmax / 2;
            mfly[0].y = escalay * 100;
            // Headings of -90 for the upper team and 90 for the lower team, with v negative, start
            // each team moving toward the other half.
            mfly[0].rot = -90;
            mfly[1].x = xmax / 2;
            mfly[1].y = escalay * 200;
            mfly[1].rot = -90;
            mfly[2].x = xmax / 4;
            mfly[2].y = escalay * 200;
            mfly[2].rot = -90;
            mfly[3].x = xmax - xmax / 4;
            mfly[3].y = escalay * 200;
            mfly[3].rot = -90;
            mfly[4].x = xmax / 4;
            mfly[4].y = escalay * 300;
            mfly[4].rot = -90;
            mfly[5].x = xmax - xmax / 4;
            mfly[5].y = escalay * 300;
            mfly[5].rot = -90;
            mfly[6].x = xmax / 2;
            mfly[6].y = escalay * 400;
            mfly[6].rot = -90;

            mfly[7].x = xmax / 2;
            mfly[7].y = ymax - escalay * 100;
            mfly[7].rot = 90;
            mfly[8].x = xmax / 2;
            mfly[8].y = ymax - escalay * 200;
            mfly[8].rot = 90;
            mfly[9].x = xmax / 4;
            mfly[9].y = ymax - escalay * 200;
            mfly[9].rot = 90;
            mfly[10].x = xmax - xmax / 4;
            mfly[10].y = ymax - escalay * 200;
            mfly[10].rot = 90;
            mfly[11].x = xmax / 4;
            mfly[11].y = ymax - escalay * 300;
            mfly[11].rot = 90;
            mfly[12].x = xmax - xmax / 4;
            mfly[12].y = ymax - escalay * 300;
            mfly[12].rot = 90;
            mfly[13].x = xmax / 2;
            mfly[13].y = ymax - escalay * 400;
            mfly[13].rot = 90;
        }

        //
        // Define coordenadas a perseguir por las moscas, que pueden
        // no coincidir con la de la bola
        // según el criterio de ejecución asignado a la mosca
        ///

        public void ai() {

            // Keepers follow the ball's x and stand off at one fifth of its distance from their
            // own goal line: with ymax 2000 and the ball at y 1000, fly 0 aims at 200 and fly 7 at
            // 1800. Their boxes keep them in the goal mouth.
            mfly[0].xtar = mbola.x;
            mfly[0].ytar = mbola.y / 5;
            mfly[7].xtar = mbola.x;
            mfly[7].ytar = ymax - (ymax - mbola.y) / 5;

            mfly[1].xtar = mbola.x;
            mfly[1].ytar = mbola.y;
            mfly[8].xtar = mbola.x;
            mfly[8].ytar = mbola.y;

            // Flies 2 and 3 aim at 80% of the ball's distance from their own side edge and three
            // quarters of its distance from the top. With xmax 1000 and the ball at x 500, they
            // aim at 400 and 600.
            mfly[2].xtar = mbola.x * 0.8f;
            mfly[2].ytar = mbola.y * 3 / 4;
            mfly[3].xtar = xmax - (xmax - mbola.x) * 0.8f;
            mfly[3].ytar = mbola.y * 3 / 4;

            mfly[9].xtar = mbola.x * 0.8f;
            mfly[9].ytar = ymax - (ymax - mbola.y) * 3 / 4;
            mfly[10].xtar = xmax - (xmax - mbola.x) * 0.8f;
            mfly[10].ytar = ymax - (ymax - mbola.y) * 3 / 4;


        }


        /**
         * Pintar todo el campo y los bitmaps
         * @param canvas
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Called from MyThread rather than by the system. It stops while esrun is false.
            if (!esrun) {
                return;
            }
            int ii;

            if (inicia == -1) {
                canvas.drawColor(Color.rgb(0, 150, 50));
            } else {
                canvas.drawBitmap(campo, 0, 0, paint);

            }
            paint.setTextAlign(Paint.Align.CENTER);
            // Clears any rotation the last fly drawn may have left on the canvas before the text
            // is drawn.
            canvas.setMatrix(null);

            //////////////////
            //
            // Ejecución en caso de mensajes en caso de START y GOAL
            //

            if (inicia == -1) {
                pantini(canvas);
            } else if (inicia == 0) {
                if (!esgol) {
                    paint.setColor(Color.YELLOW);
                    // ticsparado stays above its limit after a stall reset until the next tap
                    // clears it, which tells a stall apart from a fresh start.
                    if (mbola.ticsparado > mbola.maxticsparado) {
                        canvas.drawText(getString(R.string.text03), xmax / 2, ymax / 4, paint);
                    } else {
                        canvas.drawText(getString(R.string.text01), xmax / 2, ymax / 4, paint);
                    }
                } else {
                    paint.setColor(Color.YELLOW);
                    canvas.drawText(getString(R.string.text02), xmax / 2, ymax / 4, paint);
                }
            }
            /// ////////////////////
            // PINTADO DE CADA MOSCA Y BOLA DESDE SU FUNCION PINTA
            /// //////////////////////

            if (inicia != -1) {
                mbola.pinta(canvas);
                for (ii = 0; ii < num_flyv; ii++) {
                    mfly[ii].pinta(canvas, mfly[ii].iframe);
                }

                canvas.setMatrix(null);
                paint.setColor(Color.rgb(100, 100, 100));
                paint.setTextSize(48 * escalax);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The score of the team chosen first on the title screen is shown first.
                if (mmind == 0) {
                    canvas.drawText("BAR:" + bargoles + "  MAD:" + madgoles, xmax / 2, ymax / 3, paint);
                } else {
                    canvas.drawText("MAD:" + madgoles + "  BAR:" + bargoles, xmax / 2, ymax / 3, paint);
                }
                // Size, style and colour are put back because the same paint is used for every
                // piece of text and every bitmap.
                paint.setTextSize(32 * escalax);
                canvas.drawText(sstime, xmax / 2, ymax / 3 + 48 * escalax, paint);

                paint.setStyle(Paint.Style.STROKE);

                paint.setColor(Color.YELLOW);
            }
        }

        /**
         * Pantalla de inicio en caso de juego no empezado
         *
         * @param canvas
         */
        public void pantini(Canvas canvas) {
            // The help branch sets left alignment, and onDraw sets centre alignment again before
            // the next frame.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            float dy;
            if (eshelp == 1) {
                dy = 48 * escalax;
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(Color.YELLOW);
                paint.setTextSize(28 * escalax);
                canvas.drawText(getString(R.string.help00), 20 * escalax, dy, paint);
                dy = dy + 48 * escalax;
                canvas.drawText(getString(R.string.help01), 20 * escalax, dy, paint);
                dy = dy + 48 * escalax;
                canvas.drawText(getString(R.string.help02), 20 * escalax, dy, paint);
                dy = dy + 48 * escalax;
                canvas.drawText(getString(R.string.help03), 20 * escalax, dy, paint);
                dy = dy + 48 * escalax;
                canvas.drawText(getString(R.string.help04), 20 * escalax, dy, paint);
                canvas.drawText(getString(R.string.help99), 20 * escalax, ymax - 48 * escalax, paint);
                paint.setTextSize(32 * escalax);
            } else {
                paint.setColor(Color.YELLOW);
                canvas.drawText("Andrflyball", xmax / 2, ymax / 4, paint);
                canvas.drawText(mversion + " (C) 2021 by Example Dev", xmax / 2, ymax / 3, paint);
                paint.setTextSize(40 * escalax);
                paint.setUnderlineText(true);
                paint.setColor(Color.BLUE);
                // One RectF draws both team buttons: first at ymax*2/3 and then moved ymax/6
                // lower, each 8*escalax above its label line.
                rversus.top = ymax / 2 - escalax * 32 + ymax / 6 - escalax * 8;
                rversus.bottom = ymax / 2 + escalax * 32 + ymax / 6 - escalax * 8;
                canvas.drawRoundRect(rversus, escalax * 16, escalax * 16, paint);
                rversus.top = ymax / 2 - escalax * 32 + ymax / 6 - escalax * 8 + ymax / 6;
                rversus.bottom = ymax / 2 + escalax * 32 + ymax / 6 - escalax * 8 + ymax / 6;
                canvas.drawRoundRect(rversus, escalax * 16, escalax * 16, paint);
                canvas.drawRoundRect(rhelp, escalax * 8, escalax * 8, paint);
                paint.setColor(Color.MAGENTA);
                canvas.drawText("Barcelona vs Madrid", xmax / 2, ymax / 2 + ymax / 6, paint);
                canvas.drawText("Madrid vs Barcelona", xmax / 2, ymax - ymax / 6, paint);
                canvas.drawText(getString(R.string.text00), xmax / 2, ymax / 2, paint);
                paint.setUnderlineText(false);
                paint.setStyle(Paint.Style.STROKE);
                paint.setTextSize(32 * escalax);
            }
        }

        //
        ///
        // Rutinas de tiempo
        ///

        public void initiempo() {
            // Wall-clock start of the match, read again by sstiempo.
            initime = Calendar.getInstance().getTimeInMillis();
        }

        public String sstiempo() {
            double dtiempo2, ch, cm, cs, dtiempo;
            String ss;
            String stt;
            // muy sencillo, con millis almaceno la hora de comienzo: initiempo()
            // y leeo la actual con sstiempo()
            //
            // Half a second is added so that the float steps below never truncate a whole second
            // away (13 s would otherwise show as 12).
            dtiempo2 = (Calendar.getInstance().getTimeInMillis() - initime) / 1000 + 0.5; // tiempo en segundos
            // The whole seconds plus 0.5 are split by scaling. Example: 3725 s gives 3725.5/3600 =
            // 1.0349, so 1 hour; 0.0349*60 = 2.09, so 2 minutes; 0.0917*60 = 5.5, so 5 seconds,
            // which gives "01:02:05".
            dtiempo = dtiempo2 / 3600; // horas con decimales
            ch = (int) dtiempo;
            dtiempo = (dtiempo - ch) * 60; // minutos con decimales
            cm = (int) dtiempo;
            cs = (int) ((dtiempo - cm) * 60);
            if (cm > 59) {
                cm -= 59;
            }
            if (cs > 59) {
                cs -= 59;
            }
            // Each field is padded with a leading zero to two digits.
            if (cs > 9) {
                stt = "" + (int) cs;
            } else {
                stt = "0" + (int) cs;
            }
            if (cm > 9) {
                ss = "" + (int) cm;
            } else {
                ss = "0" + (int) cm;
            }
            if (ch > 9) {
                stt = "" + (int) ch + ":" + ss + ":" + stt;
            } else {
                stt = "0" + (int) ch + ":" + ss + ":" + stt;
            }
            return (stt);
        }

        //
        ///
        // Inicialización de _Panel
        ///
        //
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Starts the render loop once the surface exists, so lockCanvas has something to draw
            // on.
            esrun = true;
            _thread.setRunning(true);
            _thread.start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Stops the loop and waits for the thread to end, retrying after interruptions, so no
            // frame is drawn after the surface is gone.
            esrun = false;
            boolean retry = true;
            _thread.setRunning(false);
            while (retry) {
                try {
                    _thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }
    }//////////////////////////////////////////
    //
    // FIN CLASE DE VISTA CANVAS
    //
}
