/*
 * Unit-tests GameState directly, without Android, by calling update with fixed time steps and
 * editing its public fields between calls. Each test gets a new GameState(7), already started and
 * in the foreground. Its Events hooks collect sound ids and best-score reports into lists for
 * assertions. The helpers place bullets, enemies or supplies on the board so a single update
 * resolves them.
 */
package com.norvario.neonsiege;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class GameStateTest {
    private final List<Integer> played = new ArrayList<>(), records = new ArrayList<>();
    private GameState game;

    @Before
    public void start() {
        // Events receives every sound played and every best reported, so the lists below show what
        // update reported.
        game = new GameState(7);
        game.events = new GameState.Events() {
            @Override public void play(int id) { played.add(id); }
            @Override public void record(int score) { records.add(score); }
        };
        game.started = true;
        game.background = false;
    }

    /**
     * The bullet has no velocity and sits on the tank, so the next update always registers a hit
     * unless a shield or dash spares the tank.
     */
    private void enemyBulletAtPlayer() {
        GameState.Bullet bullet = new GameState.Bullet();
        bullet.x = game.x; bullet.z = game.z; bullet.life = 3; bullet.enemy = true;
        game.bullets.add(bullet);
    }

    /**
     * hp 44 matches a freshly spawned type-0 enemy, as the wave test below expects.
     */
    private GameState.Enemy enemy(float x, float z) {
        GameState.Enemy enemy = new GameState.Enemy();
        enemy.x = x; enemy.z = z; enemy.hp = 44; enemy.cooldown = 9;
        game.enemies.add(enemy);
        return enemy;
    }

    private void supplyAtPlayer(int type) {
        GameState.Supply supply = new GameState.Supply();
        supply.x = game.x; supply.z = game.z; supply.life = 18; supply.type = type;
        game.supplies.add(supply);
    }

    @Test
    public void damageSparesTheStartingShieldAndDashButNotAfter() {
        assertEquals(3f, game.shield, 0f);
        enemyBulletAtPlayer();
        // The starting 3 s shield takes the hit: armour stays at 100 and the bullet is still
        // removed.
        game.update(0.05f);
        assertEquals(100f, game.hp, 0f);
        assertTrue(game.bullets.isEmpty());

        game.shield = 0;
        game.inputX = 1;
        game.dashRequested = true;
        // A dash only starts while moving (inputX = 1): it sets 0.22 s of dash time and a 3 s
        // cooldown.
        game.update(0.05f);
        assertEquals(0.22f, game.dashTime, 0f);
        assertEquals(3f, game.dashCooldown, 0f);
        enemyBulletAtPlayer();
        game.update(0.05f);
        assertEquals(100f, game.hp, 0f);
        // A second dash during the cooldown is refused.
        game.dashRequested = true;
        game.update(0.05f);
        assertFalse(game.dashRequested);
        // The refused request is cleared, and dash time has run two steps: 0.22 - 0.05 - 0.05 =
        // 0.12.
        assertEquals(0.12f, game.dashTime, 1e-5f);

        while (game.dashTime > 0) game.update(0.05f);
        enemyBulletAtPlayer();
        game.update(0.05f);
        // Once the dash has run out, a bullet costs 12 armour (100 → 88), sets a 0.3 s red flash
        // and plays HURT.
        assertEquals(88f, game.hp, 0f);
        assertEquals(0.3f, game.hurtFlash, 0f);
        assertTrue(played.contains(GameState.HURT));

        // Contact drains armour without the hurt sound.
        played.clear();
        game.inputX = 0;
        enemy(game.x + 1, game.z);
        game.update(0.05f);
        // An enemy one unit away drains 14 armour per second, so one 0.05 s step costs 0.7,
        // leaving 87.3.
        assertEquals(88f - 14f * 0.05f, game.hp, 1e-4f);
        assertFalse(played.contains(GameState.HURT));
    }

    @Test
    public void zeroArmourEndsTheGameAndRecordsTheBestOnce() {
        game.shield = 0;
        game.hp = 5;
        game.best = 500;
        game.score = 80;
        game.firing = true;
        enemyBulletAtPlayer();
        // A 12-point hit on 5 armour ends the game: armour clamps to 0, firing stops and EXPLOSION
        // plays.
        game.update(0.05f);
        assertTrue(game.over);
        assertEquals(0f, game.hp, 0f);
        assertFalse(game.firing);
        assertTrue(played.contains(GameState.EXPLOSION));
        // The score of 80 is below the best of 500, so 500 is reported, and a second update after
        // game over reports nothing more.
        assertEquals(List.of(500), records);
        game.update(0.05f);
        assertEquals(List.of(500), records);

        game.restart();
        assertFalse(game.over);
        assertEquals(500, game.best);
        game.shield = 0;
        game.hp = 5;
        game.score = 900;
        enemyBulletAtPlayer();
        game.update(0.05f);
        // After restart the old best of 500 stays; a score of 900 beats it, so 900 is reported
        // next.
        assertEquals(List.of(500, 900), records);
    }

    @Test
    public void clearedWavesRepairUpgradeOnOddWavesAndSpawnMore() {
        // Wave 1 starts with 6 enemies waiting. At most 80 steps (4 s) are allowed for the 2.4 s
        // delay to open the first portal.
        assertEquals(6, game.pending);
        // After the 2.4 s delay a portal opens; 1.2 s later it becomes an enemy.
        for (int i = 0; i < 80 && game.portals.isEmpty(); i++) game.update(0.05f);
        assertEquals(1, game.portals.size());
        assertEquals(5, game.pending);
        // 25 steps are 1.25 s, just past the 1.2 s a portal needs to become an enemy.
        for (int i = 0; i < 25; i++) game.update(0.05f);
        assertEquals(0, game.enemies.get(0).type);
        assertEquals(44f, game.enemies.get(0).hp, 0f);

        game.enemies.clear(); game.portals.clear(); game.pending = 0;
        game.hp = 50;
        int score = game.score;
        // With no enemies, portals or pending spawns left, one update clears the wave. The next
        // wave gets 8 enemies, armour is repaired by 12 (50 → 62), 200 points are added, and the
        // banner announces wave 2.
        game.update(0.05f);
        assertEquals(2, game.wave);
        assertEquals(8, game.pending);
        assertEquals(62f, game.hp, 0f);
        assertEquals(0, game.upgrade);
        assertEquals(score + 200, game.score);
        assertEquals("第 2 波  /  准备迎战", game.banner);

        game.pending = 0;
        game.update(0.05f);
        assertEquals(3, game.wave);
        assertEquals(1, game.upgrade);
        assertEquals("火力升级  ·  第 3 波", game.banner);
        game.firing = true;
        game.update(0.05f);
        // At upgrade 1 the fire cooldown is 0.30 - 0.024 = 0.276 s, set by the first shot of this
        // update.
        assertEquals(0.30f - 0.024f, game.fireCooldown, 1e-6f);

        game.wave = 20;
        game.pending = 0;
        // Clearing wave 20 starts wave 21 with 22 enemies pending.
        game.update(0.05f);
        assertEquals(22, game.pending);
    }

    @Test
    public void killsDropSuppliesThatArePickedUpByDrivingOverThem() {
        game.kills = 4;
        game.hp = 40;
        GameState.Enemy enemy = enemy(-10, 10);
        enemy.hp = 0;
        // An enemy at zero hp is removed on the next update. Here it is the fifth kill, and it
        // drops one supply of type 0.
        game.update(0.05f);
        assertEquals(5, game.kills);
        assertTrue(played.contains(GameState.EXPLOSION));
        assertEquals(1, game.supplies.size());
        assertEquals(0, game.supplies.get(0).type);

        game.supplies.clear();
        game.hp = 80;
        supplyAtPlayer(0);
        int score = game.score;
        game.update(0.05f);
        // Type 0 repairs armour: 80 becomes 100, with 20 points and the PICKUP sound.
        assertEquals(100f, game.hp, 0f);
        assertEquals(score + 20, game.score);
        assertTrue(played.contains(GameState.PICKUP));
        supplyAtPlayer(1);
        game.update(0.05f);
        // Type 1 gives an 8 s shield and type 2 gives 10 s of rapid fire.
        assertEquals(8f, game.shield, 0f);
        supplyAtPlayer(2);
        game.update(0.05f);
        assertEquals(10f, game.rapid, 0f);
        game.firing = true;
        game.fireCooldown = 0;
        game.update(0.05f);
        // With rapid fire at upgrade 0 the cooldown is 0.105 s against the normal 0.30, a factor
        // of 0.35.
        assertEquals(0.105f, game.fireCooldown, 1e-6f);
    }

    @Test
    public void cratesBlockMovementAndBulletsAndBreak() {
        // The crate at (3, -3): the tank at (0, -3) driving right stops short of it.
        game.x = 0; game.z = -3; game.inputX = 1;
        // Two seconds of driving would carry the tank well past x = 1.38 (3 - 0.94 - 0.68), so it
        // must stop within 0.3 of that contact point.
        for (int i = 0; i < 40; i++) game.update(0.05f);
        assertTrue(game.x < 3 - 0.94f - 0.68f);
        assertTrue(game.x > 3 - 0.94f - 0.68f - 0.3f);

        // Index 8 is the crate at (3, -3).
        GameState.Cover crate = game.covers.get(8);
        assertEquals(3f, crate.x, 0f);
        game.inputX = 0;
        game.score = 0;
        for (int shot = 1; shot <= 3; shot++) {
            GameState.Bullet bullet = new GameState.Bullet();
            // Starting 1.5 left of the crate centre at 23 units/s, a bullet moves 1.15 in one step
            // to x = 2.65, inside the crate's face at 2.06, so every shot hits within one update.
            bullet.x = crate.x - 1.5f; bullet.z = crate.z; bullet.dx = 23; bullet.life = 3;
            game.bullets.add(bullet);
            game.update(0.05f);
            assertTrue(game.bullets.isEmpty());
        }
        assertFalse(game.covers.contains(crate));
        assertEquals(10, game.score);
    }

    @Test
    public void turretAimsAtTheNearestEnemyInClearSight() {
        game.x = 3; game.z = 0;
        // The nearer enemy hides behind the crate at (3, -3); the farther one is in the open.
        enemy(3, -6);
        enemy(-4, 0);
        game.update(0.05f);
        // The turret starts at 180. The open enemy at distance 7 wins over the hidden one at 6,
        // and one 0.05 s step turns 90% of the 90° gap: 180 + 81 = 261.
        assertEquals(180f + 90f * 0.9f, game.turret, 0.5f);

        game.restart();
        game.x = 3; game.z = 0;
        enemy(3, -6);
        game.update(0.05f);
        // With only the hidden enemy there, nothing is in sight and the turret holds 180.
        assertEquals(180f, game.turret, 0.5f);
    }

    @Test
    public void aHeavyEnemyHoveringInTheOpenStrafesWithoutSidesteppingAtHighFrameRates() {
        // 3.5 units below the player, between 2.8 and its range of 4, it creeps in and strafes.
        GameState.Enemy enemy = enemy(0, 6.5f);
        enemy.type = 2;
        game.update(1 / 144f);
        // At 1/144 s a type-2 enemy moves 0.52 sideways and 0.05 inward, both scaled by 1.35, per
        // second of time.
        assertEquals(0.52f * 1.35f / 144f, enemy.x, 1e-6f);
        assertEquals(6.5f - 0.05f * 1.35f / 144f, enemy.z, 1e-6f);
    }

    @Test
    public void turnTakesTheShortestWayRound() {
        // turn adds the shortest signed difference times the fraction: 350 → 10 is +20, 10 → 350
        // is -20 (half gives 0), and 180 → -170 is +10, giving 190.
        assertEquals(370f, GameState.turn(350, 10, 1), 1e-4f);
        assertEquals(0f, GameState.turn(10, 350, 0.5f), 1e-4f);
        assertEquals(-170f, GameState.turn(180, -170, 1) - 360, 1e-4f);
    }
}
