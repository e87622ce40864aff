package ttmc.blocks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * O anuncio da Block Destruction num titulo so, centralizado pixel a
 * pixel com as fontes do pack: linhas grandes no estilo do anuncio e
 * linhas pequenas ("name") pro nome.
 *
 * Quem NAO carregou o pack recebe um Title simples, fonte padrao, na cor
 * do estilo, negrito com sombra.
 */
public final class Announce {
    // Largura maxima de uma linha, em px.
    public static final int MAX_W = 100;

    private Announce() {}

    /** Normaliza o estilo; desconhecido vira "info". */
    static String style(String mode) {
        // A null mode becomes the empty string, which falls to "info"; mode.toLowerCase runs only
        // in the known-style branch, where mode is not null.
        return switch (mode == null ? "" : mode.toLowerCase(Locale.ROOT)) {
            case "good", "bad", "weird", "gold", "info" -> mode.toLowerCase(Locale.ROOT);
            default -> "info";
        };
    }

    static TextColor fill(String style) {
        return switch (style) {
            case "good" -> TextColor.color(0x5DEB6A);
            case "bad" -> TextColor.color(0xFF5A63);
            case "weird" -> TextColor.color(0xC98CFF);
            case "gold" -> TextColor.color(0xFFC21A);
            // Covers "info" and anything else, so a style that skipped style() still gets a color.
            default -> TextColor.color(0x7FD3FF);
        };
    }

    /**
     * Texto em caixa alta so com os glifos que a fonte conhece (ou letras
     * e digitos, sem metricas). Underline vira espaco, o resto descarta.
     */
    public static String clean(String text, int maxChars) {
        StringBuilder b = new StringBuilder();
        for (char c : (text == null ? "" : text).replace('_', ' ').toUpperCase(Locale.ROOT).toCharArray()) {
            // The && binds tighter than ||. Letters and digits are accepted only when no metrics
            // were loaded. Otherwise only the space and glyphs listed in ADV pass.
            if (c == ' ' || ADV.containsKey(c) || ADV.isEmpty() && Character.isLetterOrDigit(c)) b.append(c);
        }
        // The cut comes after trimming and collapsing spaces, so maxChars counts the visible text.
        String s = b.toString().trim().replaceAll(" +", " ");
        return s.length() > maxChars ? s.substring(0, maxChars) : s;
    }

    public static String viewer(String name) {
        // Keeps only ASCII letters, digits, '_', '.' and space, then caps the name at 24 chars.
        String s = (name == null ? "" : name).replaceAll("[^A-Za-z0-9_. ]", "").trim();
        return s.length() > 24 ? s.substring(0, 24) : s;
    }

    static boolean small(String kind) { return "name".equals(kind); }

    /** Avancos da fonte (ann_metrics.txt). */
    private static final Map<Character, Integer> ADV = new HashMap<>();

    static {
        try (InputStream in = Announce.class.getClassLoader().getResourceAsStream("ann_metrics.txt")) {
            if (in != null) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                    // Lines must read "<glyph>=<number>". Any line starting with '#' is skipped,
                    // so '#' itself can never be given a width.
                    if (line.length() < 3 || line.charAt(1) != '=' || line.startsWith("#")) continue;
                    // A bad number throws and ends the loop. Entries read before it stay, and
                    // later ones are lost.
                    ADV.put(line.charAt(0), Integer.parseInt(line.substring(2).trim()));
                }
            }
        } catch (IOException | NumberFormatException ignored) {
            // Sem o arquivo, vale o avanco padrao de cada glifo.
        }
    }

    /** Largura que o jogo da pro glifo (avanco). */
    static int adv(char c, boolean small) {
        // Spaces have fixed widths and never come from ann_metrics.txt.
        if (c == ' ') return small ? 2 : 5;
        // A glyph with no metrics counts as advance 8. Example: raw 7 gives (int)(0.5 + 7.875) = 8
        // px large and (int)(0.5 + 3.9375) = 4 px small.
        int raw = ADV.getOrDefault(c, 8) - 1;
        // Escala do glifo: fonte pequena 0.5625, grande 1.125.
        return (int) (0.5 + raw * (small ? 0.5625 : 1.125));
    }

    /** Largura em px de uma linha numa fonte so. */
    static int width(String text, boolean small) {
        int w = 0;
        for (char c : text.toCharArray()) w += adv(c, small);
        // One extra px after the last glyph. It is left out for empty text or text ending in a
        // space.
        if (!text.isEmpty() && !text.endsWith(" ")) w += 1;
        return w;
    }

    static int width(String text) { return width(text, false); }

    static List<String> wrap(String text, boolean small) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            // palavra maior que a linha: corta em pedacos que caibam
            while (width(word, small) > MAX_W) {
                // k never drops below 1, so every piece takes at least one char and the loop
                // always ends, even if one glyph is wider than MAX_W.
                int k = word.length();
                while (k > 1 && width(word.substring(0, k), small) > MAX_W) k--;
                // The pending line is flushed first so the pieces keep the word order.
                if (line.length() > 0) { out.add(line.toString()); line.setLength(0); }
                out.add(word.substring(0, k));
                word = word.substring(k);
            }
            // After the loop the word fits on its own, so the else branch never adds a line that
            // is too wide.
            String c = line.length() == 0 ? word : line + " " + word;
            if (width(c, small) <= MAX_W) {
                line.setLength(0);
                line.append(c);
            } else {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    static List<String> wrap(String text) { return wrap(text, false); }

    /** Espacadores de pixel do pack em potencias de 2: negativos a partir de 57344, positivos de 57360. */
    static String spaces(int px) {
        StringBuilder b = new StringBuilder();
        // Each power of 2 has its own char: base + bit is worth 2^bit px. Example: 13 becomes
        // base+3, base+2, base+0 (8+4+1). Zero gives the empty string.
        int base = px < 0 ? 57344 : 57360;
        px = Math.abs(px);
        for (int bit = 8; bit >= 0; bit--)
            while (px >= 1 << bit) { b.append((char) (base + bit)); px -= 1 << bit; }
        return b.toString();
    }

    /** Um '\uE000' depois de cada caracter nao-espaco aperta o texto. */
    private static String tight(String text) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            b.append(c);
            if (c != ' ' && i < text.length() - 1) {
                b.append('\uE000');
            }
        }
        return b.toString();
    }

    /**
     * Altura acumulada abaixo de cada linha: 7 depois de uma linha de nome,
     * 8 antes de uma linha de nome, 12 entre linhas grandes.
     */
    static int[] lifts(List<String[]> plan) {
        int total = 0;
        int n = plan.size();
        int[] before = new int[n];
        // Built from the bottom up, so the last line gets 0. Example: [info, info, name] gives
        // [20, 8, 0].
        for (int i = n - 2; i >= 0; i--) {
            boolean nameBelow = small(plan.get(i + 1)[0]);
            boolean nameAbove = small(plan.get(i)[0]);
            // nameAbove is tested first, so two name lines in a row are 7 apart.
            int step = nameAbove ? 7 : nameBelow ? 8 : 12;
            total += step;
            before[i] = total;
        }
        return before;
    }

    static Component layout(List<String[]> plan) {
        int n = plan.size();
        int row = 0;
        int[] lifts = lifts(plan);
        // row is the widest line. Every line is centered inside it.
        for (String[] p : plan) row = Math.max(row, width(p[1], small(p[0])));
        TextComponent.Builder out = Component.text();
        String spacerFont = "";
        for (int i = 0; i < n; i++) {
            String kind = plan.get(i)[0];
            String text = plan.get(i)[1];
            boolean sm = small(kind);
            int w = width(text, sm);
            // Integer division, so an odd gap puts the extra px on the right.
            int left = (row - w) / 2;
            // The font name carries the line's vertical offset. It is capped at 12 for name lines
            // and 40 for large ones, so the pack needs fonts only up to those values.
            String font = "ann_" + kind + "_" + Math.min(lifts[i], sm ? 12 : 40);
            spacerFont = font;
            // The trailing -(left + w) brings the cursor back to the start, so the next line is
            // drawn over the same x origin. Example: row 100, w 60 gives +20, then the text, then
            // -80.
            out.append(Component.text(spaces(left) + tight(text) + spaces(-(left + w)))
                .font(Key.key("kaiser", font)));
        }
        // o espacador final usa a fonte da ultima linha
        out.append(Component.text(spaces(row)).font(Key.key("kaiser", spacerFont)));
        return out.build();
    }

    /**
     * Planeja as linhas [tipo, texto] do anuncio. Tipo: o estilo (letra
     * grande) ou "name" (letra pequena). Sem alvo, o nome vem do viewer
     * como "FROM X".
     */
    public static List<String[]> plan(String mode, String message, String viewer, String target) {
        String style = style(mode);
        List<String[]> plan = new ArrayList<>();
        // The message is limited to 40 chars before wrapping in the large font.
        List<String> lines = wrap(clean(message, 40));
        final String from = target == null ? "" : target;
        String name = !from.isBlank() ? clean(from, 40) : "";
        if (name.isEmpty() && !viewer(viewer).isEmpty()) {
            String v = clean(viewer(viewer), 24);
            // "FROM " is added only if the whole thing fits on one small line. Otherwise the bare
            // name is used.
            name = width("FROM " + v, true) <= MAX_W ? "FROM " + v : v;
        }
        List<String> names = name.isEmpty() ? List.of() : wrap(name, true);
        int nameLines = Math.min(2, names.size());
        // No maximo 4 linhas, ate 2 delas de nome.
        int letterLines = Math.min(lines.size(), 4 - nameLines);
        // Name lines take priority. With 2 name lines, at most 2 message lines remain.
        lines = lines.subList(0, letterLines);
        for (String l : lines) plan.add(new String[]{style, l});
        for (int i = 0; i < nameLines; i++) {
            String l = names.get(i);
            if (i == nameLines - 1 && names.size() > nameLines) {
                // Shows that more name lines were dropped. Example: 3 name lines give 2, and the
                // second one ends in ".".
                l = l.length() > 1 ? l.substring(0, l.length() - 1) + "." : l;
            }
            plan.add(new String[]{"name", l});
        }
        return plan;
    }

    /** Mostra o anuncio como titulo; sem o pack carregado, um titulo simples. */
    public static void show(JavaPlugin plugin, BlockPack pack, Player player, String mode,
                            String title, String viewer, boolean sound) {
        // An empty target is blank, so the name comes from the viewer, as with null.
        show(plugin, pack, player, mode, title, viewer, "", sound);
    }

    public static void show(JavaPlugin plugin, BlockPack pack, Player player, String mode,
                            String title, String viewer, String target, boolean sound) {
        show(plugin, pack, player, mode, title, viewer, target, sound, 2000);
    }

    public static void show(JavaPlugin plugin, BlockPack pack, Player player, String mode,
                            String title, String viewer, String target, boolean sound,
                            int fadeMs) {
        if (player == null || !player.isOnline()) return;
        String style = style(mode);
        List<String[]> plan = plan(style, title, viewer, target);
        // Nothing to show when both the message and the name are empty after cleaning.
        if (plan.isEmpty()) return;
        Component body;
        if (pack != null && pack.loaded(player)) {
            body = layout(plan);
        } else {
            // The fallback shows only the title, cut to 18 chars. Name lines are left out.
            body = Component.text(clean(title, 18)).color(fill(style))
                .decorate(TextDecoration.BOLD).shadowColor(ShadowColor.shadowColor(0xFF000000));
        }
        // fadeMs: tempo mostrando. Abaixo de 2s a entrada e a saida sao mais curtas.
        boolean big = fadeMs >= 2000;
        // With fadeMs >= 2000, fade in is 200 ms and fade out 500 ms. Below that, they are 100 and
        // 300.
        Title.Times times = Title.Times.times(Duration.ofMillis(big ? 200 : 100), Duration.ofMillis(fadeMs),
                Duration.ofMillis(big ? 500 : 300));
        // The main title is empty; the announcement goes in the subtitle slot.
        player.showTitle(Title.title(Component.empty(), body, times));
        if (sound) playSound(player, style);
    }

    static void playSound(Player player, String style) {
        Location at = player.getLocation();
        switch (style) {
            case "good" -> {
                player.playSound(at, Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.3f);
                player.playSound(at, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
            }
            case "bad" -> {
                player.playSound(at, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.35f, 1.4f);
                player.playSound(at, Sound.BLOCK_ANVIL_LAND, 0.5f, 0.7f);
            }
            case "weird" -> player.playSound(at, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 0.8f, 1.5f);
            case "gold" -> player.playSound(at, Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.6f, 1.2f);
            // Also used for "info".
            default -> player.playSound(at, Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.6f);
        }
    }

    /** Explosao de particulas e som no centro de um Lucky Block. */
    public static void luckyBurst(Location center) {
        World w = center.getWorld();
        if (w == null) return;
        // center is taken as a block corner; +0.5 on each axis moves to the middle of that block.
        Location at = center.clone().add(0.5, 0.5, 0.5);        // centro do bloco
        w.spawnParticle(Particle.TOTEM_OF_UNDYING, at, 50,
                0.4, 0.5, 0.4, 0.4);
        w.spawnParticle(Particle.DUST, at, 30, 0.55, 0.55, 0.55, 0.0,
                new Particle.DustOptions(Color.fromRGB(0xFFD23F), 1.6f));
        w.spawnParticle(Particle.FIREWORK, at, 20, 0.2, 0.2, 0.2, 0.16);
        w.playSound(at, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 0.9f, 1.2f);
        w.playSound(at, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.9f, 1.4f);
    }

    /** Efeitos das fases: "end", "boss" e "gift". */
    public static void actionFx(JavaPlugin plugin, Player p, String phase) {
        if (p == null || !p.isOnline()) return;
        switch (phase) {
            case "end" -> {
                // Six bursts, 2 ticks apart (ticks 0 to 10). Each reads the player's position when
                // it runs, so the effect follows the player.
                for (int i = 0; i < 6; i++) {
                    final int step = i;
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // Runs later, so the player may have left by then.
                        if (!p.isOnline()) return;
                        Location a = p.getLocation().add(0, 1, 0);
                        World aw = p.getWorld();
                        aw.spawnParticle(Particle.PORTAL, a, 120, 0.8, 1.2, 0.8, 1.2);
                        aw.spawnParticle(Particle.REVERSE_PORTAL, a, 40, 0.5, 1.0, 0.5, 0.05);
                        if (step == 0) {
                            aw.spawnParticle(Particle.WITCH, a, 60, 0.6, 0.8, 0.6, 0.02);
                        }
                    }, 2L * i);
                }
                // The sounds play once, right away, and not with each burst.
                Location l = p.getLocation();
                p.playSound(l, Sound.BLOCK_END_PORTAL_SPAWN, 0.6f, 1.2f);
                p.playSound(l, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.8f);
            }
            case "boss" -> {
                Location l = p.getLocation();
                World bw = p.getWorld();
                bw.spawnParticle(Particle.SMOKE, l.clone().add(0, 1, 0), 60, 1.2, 0.8, 1.2, 0.02);
                bw.spawnParticle(Particle.DUST, l.clone().add(0, 1, 0), 40, 1.5, 1.0, 1.5, 0,
                    new Particle.DustOptions(Color.fromRGB(0xB3121C), 1.4f));
            }
            case "gift" -> {
                Location l = p.getLocation();
                World gw = p.getWorld();
                gw.spawnParticle(Particle.HAPPY_VILLAGER, l.clone().add(0, 1, 0), 30, 0.6, 0.8, 0.6, 0);
            }
        }
    }
}
