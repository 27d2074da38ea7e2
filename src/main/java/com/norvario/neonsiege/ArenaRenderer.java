/*
 * Draws the arena scene each frame from a shared GameState, building every visible shape from one
 * unit cube that box translates, rotates about the vertical axis, scales and tints.
 * onSurfaceCreated compiles the lit shader and builds the cube buffer, and onSurfaceChanged sets
 * an orthographic projection from the aspect ratio. onDrawFrame measures elapsed time, then
 * advances and draws the state under its lock: arena, covers, portals, supplies, enemies, player,
 * bullets and particles. tank, part and ring only compose box calls, and box reuses the shared
 * model and mvp arrays.
 */
package com.norvario.neonsiege;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class ArenaRenderer implements GLSurfaceView.Renderer {
    /**
     * Program, attribute and uniform handles, filled by onSurfaceCreated and valid only for the GL
     * context that created them.
     */
    private int program, position, normal, uModel, uMvp, uColor, uGlow;
    private FloatBuffer cube;
    /**
     * Scratch matrices shared by all draws; vp is projection times view and is rebuilt each frame
     * before any box call.
     */
    private final float[] projection = new float[16], view = new float[16], vp = new float[16], model = new float[16], mvp = new float[16];
    private final GameState state;
    /**
     * nanoTime of the last frame, where zero means no earlier frame, so the next frame's dt is 0.
     */
    private long previous;
    /**
     * Width over height; the default is replaced once onSurfaceChanged runs.
     */
    private float aspect = 1.8f;

    /**
     * RGB colours in the 0..1 range, sent as uColor.
     */
    private static final float[] FLOOR = {.055f, .085f, .14f}, GRID = {.09f, .18f, .24f}, WALL = {.09f, .12f, .21f},
        SHADOW = {.025f, .038f, .065f}, TEAL = {.16f, .86f, .77f}, BLUE = {.1f, .34f, .45f}, ORANGE = {1f, .36f, .2f},
        PURPLE = {.64f, .35f, .97f}, WHITE = {.8f, 1f, .95f}, DARK = {.065f, .085f, .11f}, CRATE = {.27f, .32f, .42f}, GOLD = {1f, .73f, .25f};

    public ArenaRenderer(GameState state) { this.state = state; }
    /**
     * Makes the next onDrawFrame pass dt 0 to state.update, so time before the reset is not
     * simulated.
     */
    public void resetClock() { previous = 0; }

    @Override public void onSurfaceCreated(GL10 ignored, EGLConfig config) {
        // Lighting gives vLight = 0.42 + 0.58 * max(0, n·L), a range of 0.42 to 1.0. The fragment
        // shader mixes toward 1.22 by uGlow, so with vLight .5 and glow .6 the factor is .5 + .6 *
        // .72 = .932.
        String vertex = "uniform mat4 uMvp; uniform mat4 uModel; attribute vec3 aPosition; attribute vec3 aNormal; varying float vLight; void main(){ vec3 n=normalize(mat3(uModel)*aNormal); vLight=0.42+0.58*max(0.0,dot(n,normalize(vec3(-0.4,1.0,0.6)))); gl_Position=uMvp*vec4(aPosition,1.0); }";
        String fragment = "precision mediump float; uniform vec3 uColor; uniform float uGlow; varying float vLight; void main(){ gl_FragColor=vec4(uColor*mix(vLight,1.22,uGlow),1.0); }";
        int vs = shader(GLES20.GL_VERTEX_SHADER, vertex), fs = shader(GLES20.GL_FRAGMENT_SHADER, fragment);
        program = GLES20.glCreateProgram(); GLES20.glAttachShader(program, vs); GLES20.glAttachShader(program, fs); GLES20.glLinkProgram(program);
        int[] ok = new int[1]; GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
        // A failed link throws with the driver's log.
        if (ok[0] == 0) throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
        // The linked program keeps its code, so the shader objects are no longer needed.
        GLES20.glDeleteShader(vs); GLES20.glDeleteShader(fs);
        position = GLES20.glGetAttribLocation(program, "aPosition"); normal = GLES20.glGetAttribLocation(program, "aNormal");
        uModel = GLES20.glGetUniformLocation(program, "uModel"); uMvp = GLES20.glGetUniformLocation(program, "uMvp");
        uColor = GLES20.glGetUniformLocation(program, "uColor"); uGlow = GLES20.glGetUniformLocation(program, "uGlow");
        // Resetting previous stops the first frame after a new context from seeing a long gap.
        cube = makeCube(); GLES20.glEnable(GLES20.GL_DEPTH_TEST); GLES20.glClearColor(.028f, .043f, .085f, 1f); previous = 0;
    }
    /**
     * Compiles one stage and throws with its info log if compilation fails.
     */
    private int shader(int type, String src) { int id = GLES20.glCreateShader(type); GLES20.glShaderSource(id, src); GLES20.glCompileShader(id); int[] ok = new int[1]; GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, ok, 0); if (ok[0] == 0) throw new IllegalStateException(GLES20.glGetShaderInfoLog(id)); return id; }
    /**
     * The view spans 10.8 units above and below centre, with width scaled by aspect. For example,
     * 2400 by 1080 gives a half-width of about 24. Math.max keeps a zero height from dividing by
     * zero.
     */
    @Override public void onSurfaceChanged(GL10 ignored, int width, int height) { GLES20.glViewport(0, 0, width, height); aspect = (float) width / Math.max(1, height); Matrix.orthoM(projection, 0, -10.8f * aspect, 10.8f * aspect, -10.8f, 10.8f, 1f, 80f); }

    @Override public void onDrawFrame(GL10 ignored) {
        // dt is in seconds, so 16,666,667 ns gives about 0.0167.
        long now = System.nanoTime(); float dt = previous == 0 ? 0 : (now - previous) / 1_000_000_000f; previous = now;
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT); GLES20.glUseProgram(program);
        ((Buffer) cube).position(0); GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 24, cube); ((Buffer) cube).position(3); GLES20.glVertexAttribPointer(normal, 3, GLES20.GL_FLOAT, false, 24, cube);
        // The two attribute pointers read the client-side cube buffer with a 24-byte stride, six
        // floats per vertex. Position starts at float 0 and the normal at float 3.
        GLES20.glEnableVertexAttribArray(position); GLES20.glEnableVertexAttribArray(normal);
        // The lock is held through the update and all drawing, so code that also locks state
        // cannot change its lists mid-iteration.
        synchronized (state) {
            state.update(dt);
            // The camera follows the player at a reduced factor. Shake adds a fast sin/cos jitter
            // scaled by shake * .3.
            float cx = state.x * .12f, cz = state.z * .1f, sx = (float) Math.sin(state.age * 93) * state.shake * .3f, sz = (float) Math.cos(state.age * 107) * state.shake * .3f;
            // The eye sits 24 up and 19 toward +z from the look-at point, with +y as up.
            Matrix.setLookAtM(view, 0, cx + sx, 24, cz + 19 + sz, cx, 0, cz, 0, 1, 0);
            Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
            drawArena();
            for (GameState.Cover c : state.covers) {
                box(c.x, .02f, c.z, 2.4f, .03f, 2.4f, 0, SHADOW, 0); box(c.x, .63f, c.z, 1.85f, 1.26f, 1.85f, 0, CRATE, 0);
                // The top bar turns orange once cover hp drops below 25.
                box(c.x, 1.29f, c.z, 1.94f, .11f, 1.94f, 0, WALL, 0); box(c.x, 1.37f, c.z, 1.35f, .05f, .12f, 0, c.hp < 25 ? ORANGE : GOLD, .6f);
                box(c.x, .65f, c.z + .94f, .13f, .9f, .03f, 0, GOLD, .1f); box(c.x + .94f, .65f, c.z, .03f, .9f, .13f, 0, GOLD, .1f);
            }
            // The ring radius pulses between .85 and 1.15, and two crossed bars mark the centre.
            for (GameState.Portal p : state.portals) { ring(p.x, .07f, p.z, 1f + (float) Math.sin(p.life * 12) * .15f, ORANGE, 16); box(p.x, .05f, p.z, .12f, .06f, 1.3f, 0, ORANGE, 1f); box(p.x, .05f, p.z, 1.3f, .06f, .12f, 0, ORANGE, 1f); }
            for (GameState.Supply s : state.supplies) {
                // With under 3 life left the supply blinks. At life 2.9, (int)17.4 = 17 is odd and
                // it is drawn; at 2.8 it gives 16 and is skipped.
                if (s.life < 3 && (int) (s.life * 6) % 2 == 0) continue;
                // Type 0 is teal, type 1 purple, and any other type gold.
                float[] color = s.type == 0 ? TEAL : s.type == 1 ? PURPLE : GOLD;
                // The cube bobs between .62 and .88 and spins 65 degrees per unit of age.
                float bob = .75f + (float) Math.sin(state.age * 4) * .13f; ring(s.x, .035f, s.z, .65f, color, 12); box(s.x, bob, s.z, .7f, .7f, .7f, state.age * 65, color, .35f);
                // Type 0 gets a plus sign; other types get a single bar.
                box(s.x, bob + .38f, s.z, .45f, .04f, .13f, 0, WHITE, 1f); if (s.type == 0) box(s.x, bob + .38f, s.z, .13f, .04f, .45f, 0, WHITE, 1f);
            }
            for (GameState.Enemy e : state.enemies) {
                // Hit flash overrides the colour. Type 2 is purple and drawn 1.12 times larger.
                tank(e.x, e.z, e.heading, e.turret, e.flash > 0 ? WHITE : e.type == 2 ? PURPLE : ORANGE, false, e.type == 2 ? 1.12f : 1f);
                float maxHp = e.type == 2 ? 112 : e.type == 1 ? 64 : 44;
                // The bar appears only while damaged, and its fill stays anchored at e.x - .7. At
                // hp 22 of 44, width is .7 and the centre is e.x - .35.
                if (e.hp < maxHp) { box(e.x, 2, e.z, 1.4f, .08f, .1f, 0, DARK, 0); box(e.x - (1 - e.hp / maxHp) * .7f, 2.02f, e.z, 1.4f * e.hp / maxHp, .09f, .12f, 0, ORANGE, 1f); }
            }
            if (!state.over) {
                tank(state.x, state.z, state.heading, state.turret, state.hurtFlash > 0 ? WHITE : TEAL, true, 1f);
                // Shield or dash adds one ring near the ground and one at hull height.
                if (state.shield > 0 || state.dashTime > 0) { ring(state.x, .16f, state.z, 1.25f, PURPLE, 24); ring(state.x, 1, state.z, 1.18f, TEAL, 16); }
            }
            for (GameState.Bullet b : state.bullets) {
                // Each bullet is turned to its travel direction. Enemy shots are shorter, wider
                // and orange.
                float a = GameState.angle(b.dx, b.dz); box(b.x, .87f, b.z, b.enemy ? .22f : .18f, .18f, b.enemy ? .45f : .65f, a, b.enemy ? ORANGE : WHITE, 1f);
            }
            // Size runs from .24 at life == total down to .04 at zero. y is clamped so particles
            // never sink below .06.
            for (GameState.Particle p : state.particles) { float s = .04f + p.life * .2f / p.total; box(p.x, Math.max(.06f, p.y), p.z, s, s, s, p.life * 180, p.cyan ? TEAL : GOLD, 1f); }
        }
        GLES20.glDisableVertexAttribArray(position); GLES20.glDisableVertexAttribArray(normal);
    }

    private void drawArena() {
        // The floor slab is 28 by 28 with its top at y = -.03.
        box(0, -.28f, 0, 28, .5f, 28, 0, FLOOR, 0);
        // Thirteen grid lines run along each axis, one every 2 units from -12 to 12.
        for (int line = -12; line <= 12; line += 2) { box(line, .002f, 0, .022f, .018f, 26, 0, GRID, .3f); box(0, .002f, line, 26, .018f, .022f, 0, GRID, .3f); }
        ring(0, .018f, 0, 3.8f, GRID, 40); box(0, .01f, 0, 2.6f, .03f, .07f, 0, GRID, .4f); box(0, .01f, 0, .07f, .03f, 2.6f, 0, GRID, .4f);
        for (int side = -1; side <= 1; side += 2) {
            // side takes -1 and 1, placing walls at ±13.8 on both axes, each topped with a glowing
            // teal strip.
            float w = side * 13.8f; box(w, .3f, 0, .4f, .6f, 28, 0, WALL, 0); box(0, .3f, w, 28, .6f, .4f, 0, WALL, 0); box(w, .64f, 0, .14f, .07f, 28, 0, TEAL, .9f); box(0, .64f, w, 28, .07f, .14f, 0, TEAL, .9f);
            // Seven pillars per wall, 4 units apart, sit just outside at ±14.3.
            for (int o = -12; o <= 12; o += 4) { box(o, .8f, side * 14.3f, .65f, 1.6f, .65f, 0, WALL, 0); box(side * 14.3f, .8f, o, .65f, 1.6f, .65f, 0, WALL, 0); box(o, 1.63f, side * 14.3f, .4f, .06f, .4f, 0, PURPLE, 1f); box(side * 14.3f, 1.63f, o, .4f, .06f, .4f, 0, PURPLE, 1f); }
        }
        // Nine backdrop blocks at z = -19 rest on y = 0. Heights follow 2 + ((i*i+3)%5) * .8, so
        // i=0 gives 4.4 and i=±1 gives 5.2.
        for (int i = -4; i <= 4; i++) { float h = 2 + ((i * i + 3) % 5) * .8f; box(i * 4.8f, h / 2, -19, 2.9f, h, 2.5f, 0, WALL, 0); box(i * 4.8f, h + .03f, -19, 2.4f, .06f, 2f, 0, GRID, .3f); }
    }

    /**
     * Hull parts turn with heading and turret parts with turret, all scaled about the tank centre.
     * The player's hull body is blue instead of color.
     */
    private void tank(float x, float z, float heading, float turret, float[] color, boolean player, float scale) {
        box(x, .025f, z, 1.9f * scale, .04f, 2.1f * scale, heading, SHADOW, 0);
        part(x, z, -.66f, .32f, 0, .34f, .48f, 1.9f, heading, DARK, 0, scale); part(x, z, .66f, .32f, 0, .34f, .48f, 1.9f, heading, DARK, 0, scale);
        for (int i = -1; i <= 1; i++) { part(x, z, -.69f, .57f, i * .56f, .29f, .07f, .28f, heading, color, .35f, scale); part(x, z, .69f, .57f, i * .56f, .29f, .07f, .28f, heading, color, .35f, scale); }
        part(x, z, 0, .52f, 0, 1.18f, .44f, 1.55f, heading, player ? BLUE : color, 0, scale); part(x, z, 0, .77f, -.37f, .8f, .09f, .42f, heading, color, .5f, scale);
        // The barrel extends along local +z, and the muzzle block at z 1.54 glows .8.
        part(x, z, 0, .92f, 0, .81f, .42f, .83f, turret, color, .05f, scale); part(x, z, 0, 1.02f, .91f, .2f, .2f, 1.32f, turret, DARK, 0, scale); part(x, z, 0, 1.02f, 1.54f, .29f, .27f, .19f, turret, color, .8f, scale);
        part(x, z, 0, 1.15f, -.08f, .32f, .06f, .28f, turret, WHITE, .6f, scale);
    }
    /**
     * Rotates the local offset (x, z) by a degrees with the same sense as rotateM about y, then
     * scales it. For example, at 90 degrees local (0, 1) becomes (1, 0).
     */
    private void part(float ox, float oz, float x, float y, float z, float sx, float sy, float sz, float a, float[] color, float glow, float scale) {
        float s = (float) Math.sin(Math.toRadians(a)), c = (float) Math.cos(Math.toRadians(a));
        box(ox + (x * c + z * s) * scale, y * scale, oz + (-x * s + z * c) * scale, sx * scale, sy * scale, sz * scale, a, color, glow);
    }
    /**
     * Segments sit on the circle and lie tangent to it. Each is 64% of an arc length, so gaps
     * remain; r 1 with 16 pieces gives about .251.
     */
    private void ring(float x, float y, float z, float radius, float[] color, int pieces) { for (int i = 0; i < pieces; i++) { float a = i * 360f / pieces; box(x + (float) Math.sin(Math.toRadians(a)) * radius, y, z + (float) Math.cos(Math.toRadians(a)) * radius, 6.28f * radius / pieces * .64f, .045f, .055f, a, color, .9f); } }
    /**
     * The model is translate, then optional yaw, then scale, so x, y, z is the centre and sx, sy,
     * sz are full extents. Each call uploads the uniforms and draws 36 vertices.
     */
    private void box(float x, float y, float z, float sx, float sy, float sz, float yaw, float[] color, float glow) {
        Matrix.setIdentityM(model, 0); Matrix.translateM(model, 0, x, y, z); if (yaw != 0) Matrix.rotateM(model, 0, yaw, 0, 1, 0); Matrix.scaleM(model, 0, sx, sy, sz); Matrix.multiplyMM(mvp, 0, vp, 0, model, 0);
        GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0); GLES20.glUniformMatrix4fv(uModel, 1, false, model, 0); GLES20.glUniform3fv(uColor, 1, color, 0); GLES20.glUniform1f(uGlow, glow); GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 36);
    }
    /**
     * Builds 36 interleaved position-and-normal vertices in a direct native-order buffer, the form
     * GL reads from client memory.
     */
    private static FloatBuffer makeCube() {
        float[][] p = {{-.5f,-.5f,-.5f}, {.5f,-.5f,-.5f}, {.5f,.5f,-.5f}, {-.5f,.5f,-.5f}, {-.5f,-.5f,.5f}, {.5f,-.5f,.5f}, {.5f,.5f,.5f}, {-.5f,.5f,.5f}};
        // Each face lists its four corners, and order splits them into triangles 0-1-2 and 0-2-3.
        int[][] faces = {{4,5,6,7}, {1,0,3,2}, {0,4,7,3}, {5,1,2,6}, {7,6,2,3}, {0,1,5,4}};
        float[][] normals = {{0,0,1}, {0,0,-1}, {-1,0,0}, {1,0,0}, {0,1,0}, {0,-1,0}};
        // 6 faces * 6 vertices * 6 floats (position + normal) * 4 bytes
        int[] order = {0,1,2,0,2,3}; FloatBuffer b = ByteBuffer.allocateDirect(6*6*6*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The buffer position is rewound so readers start at the first vertex.
        for (int f=0; f<6; f++) for (int idx : order) { b.put(p[faces[f][idx]]); b.put(normals[f]); } ((Buffer) b).position(0); return b;
    }
}
