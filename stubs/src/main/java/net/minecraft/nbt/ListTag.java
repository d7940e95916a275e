// Stand-in for the game (Minecraft): net.minecraft.nbt.ListTag, a plain replacement written from the mod's calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }
    private ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    @Override public byte getId() { return TAG_LIST; }
    public int getElementType() { return type; }

    private void check(Tag t) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag");
        if (type == TAG_END) type = t.getId();
        else if (type != t.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); }
    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag(); }
    public String getString(int i) { return i >= 0 && i < list.size() ? list.get(i).getAsString() : ""; }
    /**
     * Any numeric element is converted here, so getInt, getFloat and getDouble read a tag of any
     * number type. The game's versions return 0 unless the element has exactly the asked type, for
     * example an IntTag for getInt.
     */
    private NumericTag num(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n : null; }
    public int getInt(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsInt(); }
    public double getDouble(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsDouble(); }
    public float getFloat(int i) { NumericTag n = num(i); return n == null ? 0 : n.getAsFloat(); }

    @Override public ListTag copy() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l, type);
    }
    @Override public String getAsString() { return toString(); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof ListTag l && l.list.equals(list)); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString().replace(" ", ""); }
}
