// Stand-in for the Paper server API: a block material with its states, read from [minecraft:]name[key=value,...].
package org.bukkit.block.data;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;

public class BlockData {
    private static final Pattern FORM = Pattern.compile("(?:minecraft:)?([a-z_]+)(?:\\[(.*)])?");
    private static final List<String> FACES = List.of("north", "east", "south", "west");
    private final Material material;
    private final Map<String, String> states;

    private BlockData(Material material, Map<String, String> states) {
        this.material = material;
        this.states = states;
    }

    /** Unknown materials, states and values, and malformed text, throw IllegalArgumentException. */
    public static BlockData parse(String text) {
        Matcher form = FORM.matcher(text);
        if (!form.matches()) {
            throw new IllegalArgumentException("Malformed block data: " + text);
        }
        Material material = Material.valueOf(form.group(1).toUpperCase(Locale.ROOT));
        Map<String, String> states = new TreeMap<>(material.defaults());
        if (form.group(2) != null && !form.group(2).isEmpty()) {
            for (String pair : form.group(2).split(",", -1)) {
                String[] keyValue = pair.split("=", -1);
                if (keyValue.length != 2 || !states.containsKey(keyValue[0])
                        || keyValue[0].equals("facing") && !FACES.contains(keyValue[1])) {
                    throw new IllegalArgumentException("Unknown block state: " + pair);
                }
                states.put(keyValue[0], keyValue[1]);
            }
        }
        return new BlockData(material, states);
    }

    public Material getMaterial() {
        return material;
    }

    /** Every state is written, sorted by name, so one block has one form. */
    public String getAsString() {
        String name = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        return states.isEmpty() ? name : name + states.toString().replace('{', '[').replace('}', ']').replace(", ", ",");
    }

    public BlockState createBlockState() {
        return material.hasBlockEntity() ? new TileState() : new BlockState();
    }

    public void rotate(StructureRotation rotation) {
        // Ignores the rotation and always turns facing one step clockwise; Paper turns by the
        // given StructureRotation.
        turn(face -> (face + 1) % 4);
    }

    public void mirror(Mirror mirror) {
        int axis = mirror == Mirror.FRONT_BACK ? 1 : 0;
        turn(face -> face % 2 == axis ? (face + 2) % 4 : face);
    }

    private void turn(IntUnaryOperator faces) {
        states.computeIfPresent("facing", (key, face) -> FACES.get(faces.applyAsInt(FACES.indexOf(face))));
    }
}
