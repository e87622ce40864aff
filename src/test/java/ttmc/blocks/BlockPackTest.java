/*
 * Tests the resource-pack side of ttblocks. announce sends a plain title to players without the
 * pack and a font-based layout to those who loaded it. The pack zip is served over local HTTP with
 * a matching SHA-1. Each player's pack state follows PlayerResourcePackStatusEvent and re-offers
 * after a discard. A build without the pack files reports pack=none, and the guard listeners act
 * only while the pack is enabled. plain() and fonts() walk a component tree so the tests can
 * compare its visible text and the font files it needs.
 */
package ttmc.blocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.junit.jupiter.api.Test;

import standin.StandinServer;
import ttmc.PluginTest;

class BlockPackTest extends PluginTest {

    private void status(CraftPlayer p, UUID id, Status s) {
        // Fires the event a client reply would cause; only the id of the pack that was offered
        // changes the state.
        server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(p, id, s));
    }

    private static String plain(Component c) {
        // Depth-first: the node's own text comes first, then each child in order.
        StringBuilder b = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        c.children().forEach(k -> b.append(plain(k)));
        // Removes characters in the private-use range U+E000–U+F8FF, so only the visible letters
        // are compared.
        return b.toString().replaceAll("[\uE000-\uF8FF]", "");
    }

    private static void fonts(Component c, List<String> out) {
        // A font key namespace:value maps to the path assets/namespace/font/value.json inside a
        // resource pack.
        if (c.font() != null) out.add("assets/" + c.font().namespace() + "/font/" + c.font().value() + ".json");
        c.children().forEach(k -> fonts(k, out));
    }

    @Test
    void announceShowsAPlainTitleWithoutThePackAndTheLayoutWithIt() {
        CraftPlayer alice = server.join("Alice");
        // The message is upper-cased, and the last word becomes the FROM_ line. Without the pack,
        // only the first line is shown, as a plain subtitle.
        assertEquals("ANNOUNCED lines=HELLO|FROM_BOB width=41 max=100 pack=off",
                run("ttblocks announce Alice good hello Bob"));
        Title t = alice.getTitles().getLast();
        TextComponent body = (TextComponent) t.subtitle();
        assertEquals("HELLO", body.content());
        assertEquals(TextColor.color(0x5DEB6A), body.color());
        assertTrue(body.hasDecoration(TextDecoration.BOLD));
        assertEquals(Sound.ENTITY_PLAYER_LEVELUP, alice.getSounds().get(0).sound());

        run("ttblocks enable");
        // Enabling offers the pack, and confirming that offer's id as loaded switches Alice to the
        // layout.
        status(alice, alice.getResourcePacks().getLast().id(), Status.SUCCESSFULLY_LOADED);
        // sub= replaces the FROM_ line with its own words, one 13-letter word per line.
        assertEquals("ANNOUNCED lines=HELLO|AAAAAAAAAAAAA|BBBBBBBBBBBBB width=53 max=100 pack=loaded",
                run("ttblocks announce Alice good hello sub=aaaaaaaaaaaaa_bbbbbbbbbbbbb"));
        Component layout = alice.getTitles().getLast().subtitle();
        assertEquals("HELLOAAAAAAAAAAAAABBBBBBBBBBBBB", plain(layout));
        List<String> fonts = new ArrayList<>();
        layout.children().forEach(k -> fonts.add(k.font().asString()));
        assertEquals(List.of("kaiser:ann_good_15", "kaiser:ann_name_7", "kaiser:ann_name_0", "kaiser:ann_name_0"), fonts);
        // The 41 px line is centred over the 53 px name lines: 6 px to the right.
        assertTrue(((TextComponent) layout.children().get(0)).content().startsWith("\uE012\uE011H"));
    }

    @Test
    void announceWrapsCleansAndFitsTheNameLines() {
        CraftPlayer alice = server.join("Alice");
        assertEquals("ANNOUNCED lines=ONE_TWO_THREE|FOUR_FIVE_SIX width=99 max=100 pack=off",
                run("ttblocks announce Alice zzz one_two_three_four_five_six sound=0 dur=100"));
        Title t = alice.getTitles().getLast();
        assertEquals("ONE TWO THREE FOUR", ((TextComponent) t.subtitle()).content());
        assertEquals(TextColor.color(0x7FD3FF), t.subtitle().color());
        assertEquals(Duration.ofMillis(500), t.times().stay());
        assertEquals(Duration.ofMillis(100), t.times().fadeIn());
        assertTrue(alice.getSounds().isEmpty());
        // É is kept and upper-cased, ! and ? are removed, the digit stays, and the long word is
        // split after 12 letters.
        assertEquals("ANNOUNCED lines=H\u00c9LLO_W0RLD|ABCDEFGHIJKL|MNOP width=97 max=100 pack=off",
                run("ttblocks announce Alice bad h\u00e9llo!?_w0rld_abcdefghijklmnop"));
        String forty = "X".repeat(50);
        // The 50 X's come back as 40 in four rows.
        assertEquals("ANNOUNCED lines=XXXXXXXXXXXX|XXXXXXXXXXXX|XXXXXXXXXXXX|XXXX width=97 max=100 pack=off",
                run("ttblocks announce Alice gold " + forty));
        // A trailing word becomes its own 21-letter line, and the message keeps three rows.
        assertEquals("ANNOUNCED lines=XXXXXXXXXXXX|XXXXXXXXXXXX|XXXXXXXXXXXX|ABCDEFGHIJKLMNOPQRSTU width=97 max=100 pack=off",
                run("ttblocks announce Alice gold " + forty + " abcdefghijklmnopqrstu"));
        // With three sub= words, the message keeps two rows, and the second sub line is cut short
        // and ends in a dot.
        assertEquals("ANNOUNCED lines=XXXXXXXXXXXX|XXXXXXXXXXXX|AAAAAAAAAAAAA|BBBBBBBBBBBB. width=97 max=100 pack=off",
                run("ttblocks announce Alice weird " + forty + " Bob sub=aaaaaaaaaaaaa_bbbbbbbbbbbbb_ccccccccccccc"));
        int shown = alice.getTitles().size();
        // Nothing is left after cleaning, so no title is sent.
        assertEquals("ANNOUNCED lines= width=0 max=100 pack=off", run("ttblocks announce Alice good !!!"));
        assertEquals(shown, alice.getTitles().size());
        alice.getSounds().clear();
        // fx=end plays the end-portal sound even with sound=0.
        run("ttblocks announce Alice info hi fx=end sound=0");
        assertEquals(Sound.BLOCK_END_PORTAL_SPAWN, alice.getSounds().get(0).sound());
    }

    @Test
    void packIsServedOfferedAndItsStatusTracked() throws Exception {
        CraftPlayer alice = server.join("Alice");
        assertEquals("BLOCKS enabled=0 pack=off jobs=0 lucky=0", run("ttblocks status Alice"));
        assertEquals("BLOCKS enabled=1", run("ttblocks enable"));
        // The enabled flag is written to blocks.yml.
        assertTrue(Files.readString(new File(dir, "plugins/TTDragon/blocks.yml").toPath()).contains("enabled: true"));
        assertEquals(1, alice.getResourcePacks().size());
        CraftPlayer.Pack offer = alice.getResourcePacks().get(0);
        assertFalse(offer.force());
        assertTrue(offer.url().startsWith("http://127.0.0.1:"), offer.url());
        HttpResponse<byte[]> got = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(offer.url())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, got.statusCode());
        // The offered hash must be the SHA-1 of the exact bytes served.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(got.body()), offer.hash());
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(got.body()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.contains("pack.mcmeta") && names.contains("assets/kaiser/textures/block/lucky_block.png"), names.toString());
        assertEquals("BLOCKS enabled=1 pack=offered jobs=0 lucky=0", run("ttblocks status Alice"));

        CraftPlayer bob = server.join("Bob");
        // Players who join later get the offer after 50 ticks: none at tick 49, one at tick 50.
        server.tick(49);
        assertTrue(bob.getResourcePacks().isEmpty());
        server.tick();
        assertEquals(offer.id(), bob.getResourcePacks().get(0).id());

        // A status for an unknown pack id leaves the state as it was.
        status(alice, UUID.randomUUID(), Status.SUCCESSFULLY_LOADED);
        assertTrue(run("ttblocks status Alice").contains("pack=offered"));
        status(alice, offer.id(), Status.SUCCESSFULLY_LOADED);
        assertTrue(run("ttblocks status Alice").contains("pack=loaded"));
        assertTrue(run("ttblocks status Bob").contains("pack=offered"));
        // Every font the layout names is a file of the served zip.
        run("ttblocks announce Alice gold one_two_three_four_five_six sub=aaaaaaaaaaaaa_bbbbbbbbbbbbb_c");
        List<String> fonts = new ArrayList<>();
        fonts(alice.getTitles().getLast().subtitle(), fonts);
        // The first message line, the wrapped lines and the sub lines name five fonts in all.
        assertEquals(5, fonts.size());
        assertTrue(names.containsAll(fonts), fonts.toString());
        // Discarded: offered again 40 ticks later, three times, not a fourth.
        for (int i = 1; i <= 4; i++) {
            status(alice, offer.id(), Status.DISCARDED);
            assertTrue(run("ttblocks status Alice").contains("pack=offered"));
            server.tick(39);
            assertEquals(i, alice.getResourcePacks().size());
            server.tick();
            // The count goes from i to i + 1 until it reaches 4: the first offer plus three
            // re-offers.
            assertEquals(Math.min(i + 1, 4), alice.getResourcePacks().size());
        }
        status(alice, offer.id(), Status.SUCCESSFULLY_LOADED);
        // A decline after loading puts the state back to offered.
        status(alice, offer.id(), Status.DECLINED);
        assertTrue(run("ttblocks status Alice").contains("pack=offered"));

        assertEquals("BLOCKS enabled=0", run("ttblocks disable"));
        assertTrue(Files.readString(new File(dir, "plugins/TTDragon/blocks.yml").toPath()).contains("enabled: false"));
        assertTrue(run("ttblocks status Alice").contains("pack=off"));
        CraftPlayer carol = server.join("Carol");
        server.tick(60);
        // After disabling, a player who joins gets no offer even after 60 ticks.
        assertTrue(carol.getResourcePacks().isEmpty());
    }

    @Test
    void packStateIsNoneWhenItsFilesAreMissing() throws Exception {
        server.stop();
        ClassLoader parent = getClass().getClassLoader();
        // Loads the plug-in's own classes afresh, without its lucky_pack/ files.
        ClassLoader noPack = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("ttmc.")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // Under the per-name lock, findLoadedClass keeps a class from being defined
                    // twice, which would throw a LinkageError.
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return name.startsWith("lucky_pack/") ? null : super.getResourceAsStream(name);
            }
        };
        // A new subfolder, so the new server does not read the first server's files.
        server = StandinServer.start(new File(dir, "again"));
        server.loadPlugin(noPack);
        CraftPlayer alice = server.join("Alice");
        // The load error is kept and shown, with its spaces turned into underscores.
        assertEquals("BLOCKS enabled=0 pack=none jobs=0 lucky=0 pack_error="
                + "java.io.IOException:_lucky_pack/files.txt_missing_from_the_plugin", run("ttblocks status Alice"));
        run("ttblocks enable");
        assertTrue(run("ttblocks status Alice").startsWith("BLOCKS enabled=1 pack=none"));
        server.tick(60);
        assertTrue(alice.getResourcePacks().isEmpty());
        // Announcements still work, using the plain title.
        assertTrue(run("ttblocks announce Alice good hi").endsWith("pack=none"));
    }

    @Test
    void guardsActOnlyWhileThePackIsEnabled() {
        CraftPlayer alice = server.join("Alice");
        World w = alice.getWorld();
        // Creates a replace region of size 4 at Alice's position that contains (0, 69, 0) but not
        // (30, 69, 30).
        assertTrue(run("ttblocks replace Alice stone size=4").startsWith("REPLACE id=1 "));
        Block inside = w.getBlockAt(0, 69, 0), outside = w.getBlockAt(30, 69, 30);
        inside.setType(Material.SAND);
        outside.setType(Material.SAND);
        FallingBlock sand = w.spawnFallingBlock(new Location(w, 0.5, 70, 0.5), Material.SAND.createBlockData());
        w.getBlockAt(40, 63, 40).setType(Material.TNT);
        // The first pass runs with the pack disabled; the ttblocks enable at the end of the loop
        // turns it on for the second pass.
        for (boolean on : new boolean[] {false, true}) {
            TNTPrimeEvent byBlast = new TNTPrimeEvent(outside, TNTPrimeEvent.PrimeCause.EXPLOSION);
            TNTPrimeEvent byFire = new TNTPrimeEvent(outside, TNTPrimeEvent.PrimeCause.FIRE);
            TNTPrimeEvent byPlayer = new TNTPrimeEvent(outside, TNTPrimeEvent.PrimeCause.PLAYER);
            EntityExplodeEvent blast = new EntityExplodeEvent(sand, outside.getLocation(), new ArrayList<>(), 0.5f);
            EntityChangeBlockEvent fall = new EntityChangeBlockEvent(sand, inside, Material.AIR);
            EntityChangeBlockEvent fallOutside = new EntityChangeBlockEvent(sand, outside, Material.AIR);
            BlockFromToEvent flow = new BlockFromToEvent(inside, inside.getRelative(1, 0, 0));
            BlockFromToEvent flowOutside = new BlockFromToEvent(outside, outside.getRelative(1, 0, 0));
            for (var e : List.of(byBlast, byFire, byPlayer, blast, fall, fallOutside, flow, flowOutside)) {
                server.getPluginManager().callEvent(e);
            }
            // With the pack on, TNT primed by an explosion or fire is stopped, TNT primed by a
            // player never is, and entity explosions drop nothing. Falling blocks and flowing
            // liquid are stopped only inside the region.
            assertEquals(on, byBlast.isCancelled());
            assertEquals(on, byFire.isCancelled());
            assertFalse(byPlayer.isCancelled());
            assertEquals(on ? 0f : 0.5f, blast.getYield());
            assertEquals(on, fall.isCancelled());
            assertFalse(fallOutside.isCancelled());
            assertEquals(on, flow.isCancelled());
            assertFalse(flowOutside.isCancelled());
            // A block explosion at the TNT's side: the TNT is chain-primed and the stone drops,
            // unless the pack is enabled.
            int x = on ? 40 : 44;
            if (!on) w.getBlockAt(x, 63, 40).setType(Material.TNT);
            w.getEntitiesByClass(Item.class).forEach(org.bukkit.entity.Entity::remove);
            w.createExplosion(new Location(w, x + 1.5, 63.5, 40.5), 1f, false, true);
            assertEquals(on ? Material.TNT : Material.AIR, w.getBlockAt(x, 63, 40).getType());
            assertEquals(on, w.getEntitiesByClass(Item.class).isEmpty());
            run("ttblocks enable");
        }
    }
}
