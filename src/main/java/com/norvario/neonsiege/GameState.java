/*
 * Simulates a top-down arena shooter in one mutable object. Each update(dt) moves the player and
 * aims the turret, opens spawn portals that hatch into enemies, steers and fires the enemies,
 * sub-steps bullets against covers and targets, then handles pickups and particles and checks
 * whether the wave is done. Input fields are volatile for writes from another thread, while
 * restart and update are synchronized so a reset never interleaves with a frame. Positions lie on
 * an x/z plane bounded by ±EDGE, and angles are degrees from +z toward +x, so sin gives the x step
 * and cos the z step. Sounds and the best score leave through the optional Events callback.
 */
package com.norvario.neonsiege;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public final class GameState {
    /**
     * Half-width of the square arena; movers are clamped to EDGE minus their radius, and bullets
     * end once past EDGE + 0.5.
     */
    public static final float EDGE = 13.2f;
    public static final int SHOT = 0, HIT = 1, EXPLOSION = 2, PICKUP = 3, HURT = 4;

    /**
     * play receives one of the sound ids above and record receives best; with events null both are
     * skipped.
     */
    public interface Events { void play(int id); void record(int score); }

    /**
     * update does nothing unless started is true and background, paused and over are all false;
     * background begins true, so the owner must clear it.
     */
    public boolean background = true, started, paused, over, autoFire;
    /**
     * Most timers here count down and stop at zero; fireCooldown alone may go negative. heading
     * and turret are in degrees.
     */
    public float x, z, heading, turret, age, shield, rapid, dashTime, dashCooldown, fireCooldown, hp;
    /**
     * pending counts this wave's enemies whose portals have not opened yet; upgrade raises the
     * fire rate and bullet damage.
     */
    public int score, kills, wave, best, upgrade, pending;
    public float waveDelay, hurtFlash, shake, bannerTime;
    private float spawnClock;
    public String banner = "";
    /**
     * Read once per update into locals, so a frame uses one consistent input pair.
     */
    public volatile float inputX, inputZ;
    /**
     * dashRequested is consumed by the next update whether or not a dash actually starts.
     */
    public volatile boolean firing, dashRequested;
    public final ArrayList<Enemy> enemies = new ArrayList<>();
    public final ArrayList<Bullet> bullets = new ArrayList<>();
    public final ArrayList<Cover> covers = new ArrayList<>();
    public final ArrayList<Particle> particles = new ArrayList<>();
    public final ArrayList<Supply> supplies = new ArrayList<>();
    public final ArrayList<Portal> portals = new ArrayList<>();
    private final Random random;
    public Events events;

    public static final class Enemy {
        public float x, z, hp, heading, turret, cooldown, flash; public int type;
    }

    public static final class Bullet {
        public float x, z, dx, dz, life; public boolean enemy;
    }

    public static final class Cover {
        public float x, z, hp;
        /**
         * Enemy bullets take 9 hp and player bullets 24, so three player hits destroy a cover.
         */
        public Cover(float x, float z) { this.x = x; this.z = z; this.hp = 70f; }
    }

    public static final class Particle {
        public float x, y, z, vx, vy, vz, life, total; public boolean cyan;
    }

    public static final class Supply {
        public float x, z, life; public int type;
    }

    public static final class Portal {
        public float x, z, life; public int type;
    }

    public GameState() { this(System.nanoTime()); }

    /**
     * A fixed seed gives a repeatable sequence of random spawns, drops and particles.
     */
    public GameState(long seed) {
        random = new Random(seed);
        restart();
    }

    /**
     * Keeps best, started, background and autoFire; places nine fixed covers and grants a 3 s
     * spawn shield.
     */
    public synchronized void restart() {
        x = 0f; z = 3f; heading = turret = 180f;
        hp = 100f; score = kills = 0; wave = 1; upgrade = 0; age = 0f;
        shield = 3.0f; rapid = dashTime = dashCooldown = fireCooldown = hurtFlash = shake = 0f;
        over = paused = false; inputZ = inputX = 0f; firing = dashRequested = false;
        enemies.clear(); bullets.clear(); covers.clear(); particles.clear(); supplies.clear(); portals.clear();
        float[][] p = {{-7,-7},{0,-8},{7,-7},{-8,0},{8,0},{-6,7},{6,7},{-3,-3},{3,-3}};
        for (float[] v : p) covers.add(new Cover(v[0], v[1]));
        beginWave();
    }

    private void beginWave() {
        // Wave 1 queues 6 enemies; from wave 9 the count stays at the cap of 22.
        pending = Math.min(22, 4 + wave * 2);
        waveDelay = 2.4f; spawnClock = 0f;
        banner = "第 " + wave + " 波  /  准备迎战"; bannerTime = 2.8f;
        // From wave 2 each wave repairs 12 hp up to 100, and odd waves (3, 5, 7…) also add an
        // upgrade and replace the banner.
        if (wave > 1) {
            hp = Math.min(100, hp + 12);
            if (wave % 2 == 1) { upgrade++; banner = "火力升级  ·  第 " + wave + " 波"; }
        }
    }

    public synchronized void update(float dt) {
        if (!started || paused || background || over) return;
        // A long stall advances the game by at most 50 ms, and a negative delta by nothing.
        dt = Math.min(0.05f, Math.max(0f, dt));
        age += dt; shield = Math.max(0, shield - dt); rapid = Math.max(0, rapid - dt);
        dashCooldown = Math.max(0, dashCooldown - dt); dashTime = Math.max(0, dashTime - dt);
        fireCooldown -= dt; hurtFlash = Math.max(0, hurtFlash - dt); shake = Math.max(0, shake - dt * 3f);
        bannerTime = Math.max(0, bannerTime - dt);

        float mx = inputX, mz = inputZ, len = (float) Math.hypot(mx, mz);
        // Only inputs longer than 1 are normalized, so a partial stick keeps partial speed.
        if (len > 1f) { mx /= len; mz /= len; }
        if (dashRequested) {
            dashRequested = false;
            // A dash needs the cooldown spent and the stick past 0.12; it lasts 0.22 s at 23
            // units/s (about 5 units) and blocks all damage.
            if (dashCooldown <= 0 && len > 0.12f) { dashTime = 0.22f; dashCooldown = 3.0f; burst(x, z, 8, true); }
        }
        float speed = dashTime > 0 ? 23f : 5.7f;
        if (len > 0.08f) {
            heading = turn(heading, angle(mx, mz), Math.min(1f, dt * 13f));
            // Each axis moves separately, z using the new x, so a step blocked on one axis can
            // still slide along the other.
            x = moveX(x, z, mx * speed * dt, 0.68f); z = moveZ(x, z, mz * speed * dt, 0.68f);
        }

        // Prefers the nearest enemy in clear sight; if none, the nearest of all; with no enemies
        // the turret swings back to the hull heading.
        Enemy target = null; float closest = 100000f;
        for (Enemy e : enemies) {
            float d = sq(e.x - x) + sq(e.z - z);
            if (d < closest && clearSight(x, z, e.x, e.z)) { closest = d; target = e; }
        }
        if (target == null) for (Enemy e : enemies) {
            float d = sq(e.x - x) + sq(e.z - z);
            if (d < closest) { closest = d; target = e; }
        }
        float goal = target == null ? heading : angle(target.x - x, target.z - z);
        turret = turn(turret, goal, Math.min(1f, dt * 18f));
        if ((firing || autoFire) && fireCooldown <= 0) {
            shoot(x, z, turret, false);
            // Without rapid, the interval is 0.30 − 0.024 × upgrade: upgrade 3 gives 0.228 s, and
            // from upgrade 7 (0.132) the 0.15 floor applies.
            fireCooldown = rapid > 0 ? 0.105f : Math.max(0.15f, 0.30f - upgrade * 0.024f);
        }

        if (waveDelay > 0) waveDelay -= dt; else {
            spawnClock -= dt;
            // Portals count toward the cap of 10 so hatching enemies cannot exceed it.
            if (pending > 0 && spawnClock <= 0 && enemies.size() + portals.size() < 10) {
                Portal portal = new Portal();
                int edge = random.nextInt(4);
                // Edges 0 and 1 place the portal at x = ∓12.3 with random z; edges 2 and 3 at z =
                // ∓12.3 with random x.
                portal.x = edge < 2 ? (edge == 0 ? -12.3f : 12.3f) : (random.nextFloat() * 2f - 1f) * 11.5f;
                portal.z = edge < 2 ? (random.nextFloat() * 2f - 1f) * 11.5f : (edge == 2 ? -12.3f : 12.3f);
                // A spot within 6 units of the player is dropped and retried after 0.2 s without
                // using up pending.
                if (Math.hypot(portal.x - x, portal.z - z) > 6) {
                    // Type 2 appears from wave 4 at 24%, otherwise type 1 from wave 2 at 35%,
                    // otherwise type 0.
                    portal.type = wave >= 4 && random.nextFloat() < 0.24f ? 2 : wave >= 2 && random.nextFloat() < 0.35f ? 1 : 0;
                    portal.life = 1.2f; portals.add(portal); pending--;
                    // Wave 4 gives 1.2 s between portals; from wave 12 the 0.6 s floor holds.
                    spawnClock = Math.max(0.6f, 1.5f - wave * 0.075f);
                } else spawnClock = 0.2f;
            }
        }

        for (Iterator<Portal> it = portals.iterator(); it.hasNext();) {
            Portal portal = it.next(); portal.life -= dt;
            if (portal.life <= 0) {
                Enemy enemy = new Enemy();
                enemy.x = portal.x; enemy.z = portal.z; enemy.type = portal.type;
                // Hatched enemies get 44, 64 or 112 hp by type and first fire after 1.2 to 2.2 s.
                enemy.hp = portal.type == 2 ? 112 : portal.type == 1 ? 64 : 44;
                enemy.cooldown = 1.2f + random.nextFloat();
                enemies.add(enemy); it.remove();
            }
        }
        for (int i = 0; i < enemies.size(); i++) {
            Enemy e = enemies.get(i); e.flash = Math.max(0, e.flash - dt); e.cooldown -= dt;
            float dx = x - e.x, dz = z - e.z, distance = (float) Math.hypot(dx, dz);
            e.turret = turn(e.turret, angle(dx, dz), Math.min(1f, dt * 5f));
            float mxn = 0, mzn = 0;
            if (distance > 0.1f) {
                // Advance beyond range (8 for type 1, else 4), back off under 2.8, otherwise
                // creep; the sideways term flips sign by list index, so neighbours circle opposite
                // ways.
                float range = e.type == 1 ? 8 : 4;
                float desired = distance > range ? 1f : distance < 2.8f ? -0.7f : 0.05f;
                float side = (i % 2 == 0 ? 1 : -1) * 0.52f;
                mxn = (dx * desired - dz * side) / distance; mzn = (dz * desired + dx * side) / distance;
            }
            // Each enemy within √3 ≈ 1.73 units pushes this one away in proportion to the offset;
            // exact overlaps are skipped.
            for (Enemy other : enemies) if (other != e) {
                float sx = e.x - other.x, sz = e.z - other.z, d2 = sx * sx + sz * sz;
                if (d2 > 0.001f && d2 < 3f) { mxn += sx * 0.9f; mzn += sz * 0.9f; }
            }
            float enemySpeed = e.type == 2 ? 1.35f : e.type == 1 ? 1.9f : 2.4f;
            float oldX = e.x, oldZ = e.z;
            e.x = moveX(e.x, e.z, mxn * enemySpeed * dt, 0.7f); e.z = moveZ(e.x, e.z, mzn * enemySpeed * dt, 0.7f);
            // Blocked by cover (under 0.48 units a second, 0.008 a frame at 60 fps): try
            // sidestepping perpendicular to the intended direction
            if (Math.abs(e.x - oldX) + Math.abs(e.z - oldZ) < 0.48f * dt) {
                e.x = moveX(e.x, e.z, -mzn * enemySpeed * dt, 0.7f); e.z = moveZ(e.x, e.z, mxn * enemySpeed * dt, 0.7f);
            }
            // The hull faces the intended direction, not the movement actually made.
            e.heading = turn(e.heading, angle(mxn, mzn), Math.min(1f, dt * 5f));
            // Shots follow the enemy turret, which lags the true bearing at a rate of 5 × dt per
            // frame.
            if (e.cooldown <= 0 && distance < 19 && distance > 1 && clearSight(e.x, e.z, x, z)) {
                shoot(e.x, e.z, e.turret, true);
                // At wave 1 a type 0 enemy waits 2.33 + 0.25 plus up to 0.4, so 2.58 to 2.98 s.
                e.cooldown = Math.max(0.8f, 2.4f - wave * 0.07f) + (e.type == 2 ? -0.25f : 0.25f) + random.nextFloat() * 0.4f;
            }
            // Contact drains 14 hp/s; with dt at most 0.05 the amount stays below 1, so it never
            // plays HURT.
            if (distance < 1.4f) damage(14f * dt);
        }

        for (Iterator<Bullet> it = bullets.iterator(); it.hasNext();) {
            Bullet b = it.next(); b.life -= dt; boolean done = false;
            // Steps keep each move at or under 0.22 units: a player bullet at dt 0.05 covers 1.15
            // and takes 6 steps.
            int steps = Math.max(1, (int) Math.ceil((float) Math.hypot(b.dx, b.dz) * dt / 0.22f));
            for (int step = 0; step < steps && !done; step++) {
                b.x += b.dx * dt / steps; b.z += b.dz * dt / steps;
                if (Math.abs(b.x) > EDGE + 0.5f || Math.abs(b.z) > EDGE + 0.5f || b.life <= 0) done = true;
                else for (Cover c : covers) if (Math.abs(b.x - c.x) < 1.02f && Math.abs(b.z - c.z) < 1.02f) {
                    c.hp -= b.enemy ? 9f : 24f; burst(b.x, b.z, 3, !b.enemy); done = true; break;
                }
                // A player bullet hits the first listed enemy within about 0.91 units; an enemy
                // bullet hits the player within about 0.86.
                if (!done && !b.enemy) for (Enemy e : enemies) if (sq(b.x - e.x) + sq(b.z - e.z) < 0.83f) {
                    e.hp -= 24f + upgrade * 3f; e.flash = 0.12f; score += 3; done = true; burst(b.x, b.z, 4, false); play(HIT); break;
                }
                if (!done && b.enemy && sq(b.x - x) + sq(b.z - z) < 0.74f) { damage(12); done = true; burst(b.x, b.z, 4, true); }
            }
            if (done) it.remove();
        }
        // Destroyed covers are removed after all bullets, so the frame's hits add up first.
        for (Iterator<Cover> it = covers.iterator(); it.hasNext();) {
            Cover cover = it.next(); if (cover.hp <= 0) { burst(cover.x, cover.z, 12, false); it.remove(); score += 10; }
        }
        for (Iterator<Enemy> it = enemies.iterator(); it.hasNext();) {
            Enemy e = it.next(); if (e.hp <= 0) {
                burst(e.x, e.z, 20, false); shake = 0.22f; score += e.type == 2 ? 180 : e.type == 1 ? 120 : 80; kills++;
                play(EXPLOSION);
                // 45% drop chance, certain on every fifth kill; under 45 hp the drop is always a
                // repair.
                if (random.nextFloat() < 0.45f || kills % 5 == 0) {
                    Supply supply = new Supply(); supply.x = e.x; supply.z = e.z; supply.life = 18f;
                    supply.type = hp < 45 ? 0 : random.nextInt(3); supplies.add(supply);
                }
                it.remove();
            }
        }

        for (Iterator<Supply> it = supplies.iterator(); it.hasNext();) {
            Supply supply = it.next(); supply.life -= dt;
            // Pickup radius is about 1.67; shield and rapid are set to 8 and 10 s rather than
            // added.
            if (sq(supply.x - x) + sq(supply.z - z) < 2.8f) {
                if (supply.type == 0) { hp = Math.min(100, hp + 30); banner = "装甲修复 +30"; }
                else if (supply.type == 1) { shield = 8; banner = "能量护盾 · 8 秒"; }
                else { rapid = 10; banner = "极速连射 · 10 秒"; }
                bannerTime = 1.8f; score += 20; burst(supply.x, supply.z, 12, true); play(PICKUP); it.remove();
            } else if (supply.life <= 0) it.remove();
        }
        for (Iterator<Particle> it = particles.iterator(); it.hasNext();) {
            // vy loses 10 units/s each second; y has no ground clamp and particles simply expire.
            Particle p = it.next(); p.life -= dt; p.x += p.vx * dt; p.z += p.vz * dt; p.y += p.vy * dt; p.vy -= 10f * dt;
            if (p.life <= 0) it.remove();
        }
        // A wave ends only when nothing is pending, hatching or alive, then pays 200 and starts
        // the next one.
        if (!over && pending == 0 && portals.isEmpty() && enemies.isEmpty()) { wave++; score += 200; beginWave(); }
        if (score > best) best = score;
        // record fires once per death: the next update returns early because over is set.
        if (over && events != null) events.record(best);
    }

    private void shoot(float sx, float sz, float degrees, boolean enemy) {
        double radians = Math.toRadians(degrees);
        float dx = (float) Math.sin(radians), dz = (float) Math.cos(radians);
        // Bullets start 1.25 units ahead and live 3 s; player bullets fly at 23 units/s, enemy
        // bullets at 10.5.
        Bullet b = new Bullet(); b.x = sx + dx * 1.25f; b.z = sz + dz * 1.25f; b.dx = dx * (enemy ? 10.5f : 23f);
        b.dz = dz * (enemy ? 10.5f : 23f); b.life = 3f; b.enemy = enemy; bullets.add(b); if (!enemy) play(SHOT);
    }

    private void damage(float amount) {
        // Shield, an active dash or a finished game absorbs all damage.
        if (shield > 0 || dashTime > 0 || over) return;
        hp = Math.max(0, hp - amount); hurtFlash = 0.3f; shake = 0.25f; if (amount >= 1) play(HURT);
        // Death clears held fire and movement and stores best at once.
        if (hp <= 0) { over = true; firing = false; inputX = inputZ = 0; burst(x, z, 28, true); play(EXPLOSION); best = Math.max(best, score); }
    }

    private void play(int id) { if (events != null) events.play(id); }
    private void burst(float ox, float oz, int count, boolean cyan) {
        // The 100-particle cap silently cuts bursts short.
        for (int i = 0; i < count && particles.size() < 100; i++) {
            Particle p = new Particle(); p.x = ox; p.z = oz; p.y = 0.55f; p.vx = (random.nextFloat() - 0.5f) * 8f;
            p.vz = (random.nextFloat() - 0.5f) * 8f; p.vy = 1f + random.nextFloat() * 6f; p.life = p.total = 0.35f + random.nextFloat() * 0.6f; p.cyan = cyan; particles.add(p);
        }
    }
    /**
     * A step that would bring the mover within 0.94 + r of a cover on both axes is refused
     * outright, keeping the old coordinate.
     */
    private float moveX(float fx, float fz, float delta, float r) { float nx = clamp(fx + delta, -EDGE + r, EDGE - r); for (Cover c : covers) if (Math.abs(fz - c.z) < 0.94f + r && Math.abs(nx - c.x) < 0.94f + r) return fx; return nx; }
    private float moveZ(float fx, float fz, float delta, float r) { float nz = clamp(fz + delta, -EDGE + r, EDGE - r); for (Cover c : covers) if (Math.abs(fx - c.x) < 0.94f + r && Math.abs(nz - c.z) < 0.94f + r) return fz; return nz; }
    private boolean clearSight(float ax, float az, float bx, float bz) {
        for (Cover c : covers) {
            // Projects the cover centre onto segment a→b with t clamped to [0, 1]; the 0.0001
            // avoids dividing by zero when a equals b.
            float dx = bx - ax, dz = bz - az, t = clamp(((c.x - ax) * dx + (c.z - az) * dz) / (dx * dx + dz * dz + 0.0001f), 0, 1f);
            if (Math.abs(ax + dx * t - c.x) < 1.1f && Math.abs(az + dz * t - c.z) < 1.1f) return false;
        } return true;
    }
    static float sq(float v) { return v * v; }
    static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    static float angle(float x, float z) { return (float) Math.toDegrees(Math.atan2(x, z)); }
    /**
     * Wraps the difference into [−180, 180) and moves the given fraction of it: from 170 to −170
     * the step is +20, the short way. Results are not wrapped back into range.
     */
    static float turn(float current, float target, float amount) { return current + (((target - current + 540f) % 360f + 360f) % 360f - 180f) * amount; }
}
