package com.cybeza.tether.functions;

import com.cybeza.tether.data.ClassRenames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Rewrites the class references of .class files.
 */
public class ClassFileFunctions {

    // The constant pool tags that are read or written separately.
    private static final int CONSTANT_UTF8 = 1;
    /**
     * These tags need the extra slot skip in the pool loop.
     */
    private static final int CONSTANT_LONG = 5;
    private static final int CONSTANT_DOUBLE = 6;

    // Rewrites a class file's class names, returns the input untouched if it names none of the renamed classes.
    public static byte[] renameClasses(byte[] classBytes, ClassRenames renames) throws IOException {
        // The class bytes are read sequentially, so every pool entry must be consumed in order or
        // later offsets shift.
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(classBytes));
        // Room for names that grow when renamed, the stream still grows past it if needed.
        ByteArrayOutputStream outputBytes = new ByteArrayOutputStream(classBytes.length + 256);
        DataOutputStream output = new DataOutputStream(outputBytes);

        // The header fields are copied as they are.
        output.writeInt(input.readInt());            // Magic.
        output.writeShort(input.readUnsignedShort()); // Minor version.
        output.writeShort(input.readUnsignedShort()); // Major version.

        // The constant pool's entries declare every class name as a reference, so that's all that is renamed.
        int constantPoolCount = input.readUnsignedShort();
        // The count is unchanged, renaming rewrites entries in place and never adds one.
        output.writeShort(constantPoolCount);
        boolean renamedAny = false;

        // The constant pool runs from 1 to the count minus 1.
        for (int i = 1; i < constantPoolCount; i++) {
            int tag = input.readUnsignedByte();
            output.writeByte(tag);

            if (tag == CONSTANT_UTF8) {
                // readUTF and writeUTF use the class file's modified UTF-8 with a two byte length,
                // so a renamed value over 65535 bytes fails to write.
                String value = input.readUTF();
                String renamedValue = RenameFunctions.renameReferences(value, renames);
                if (!renamedValue.equals(value)) renamedAny = true;

                output.writeUTF(renamedValue);
            } else {
                // Raw bytes for every other entry, it renames none of them.
                byte[] constant = new byte[getConstantSize(tag)];
                // Tags 15 and the 8 byte ones must match getConstantSize exactly or the rest of
                // the pool misreads.
                input.readFully(constant);
                output.write(constant);

                // Longs and doubles take the space of two constant pool entries.
                if (tag == CONSTANT_LONG || tag == CONSTANT_DOUBLE) i++;
            }
        }

        // The access flags and the tables that follow are copied unchanged.
        if (!renamedAny) return classBytes;

        // Everything after the pool is copied byte for byte, names there are indexes into the
        // pool.
        input.transferTo(output);

        return outputBytes.toByteArray();
    }

    // The byte size of a constant pool entry other than a UTF8 one.
    private static int getConstantSize(int tag) throws IOException {
        // Sizes exclude the tag byte already read.
        return switch (tag) {
            case 7, 8, 16, 19, 20 -> 2; // Class, String, Method type, Module, Package.
            case 3, 4, 9, 10, 11, 12, 17, 18 -> 4;
            case CONSTANT_LONG, CONSTANT_DOUBLE -> 8;
            case 15 -> 3; // Method handle.
            // An unknown tag stops the rewrite since the remaining offsets can't be known.
            default -> throw new IOException("Unknown constant pool tag " + tag + ".");
        };
    }
}
