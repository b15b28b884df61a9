/*
 * Rewrites LevelChunk bytecode at launch so that each block change reports to
 * UniversalBlockMutationBridge. handlesClass claims only LevelChunk, and only for the AFTER phase.
 * processClassWithFlags finds the chunk's Level-typed field and instruments every method matching
 * the setBlockState(BlockPos, BlockState, boolean) descriptor. Each such method calls begin(level,
 * pos, state) on entry, keeping the capture in a new local, and calls finish(capture, result)
 * before each ARETURN.
 */
package com.ixlenor.reloop.asm;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ReLoopLaunchPlugin implements ILaunchPluginService {
    private static final String NAME = "reloop_asm";
    private static final String TARGET_LEVEL_CHUNK = "net/minecraft/world/level/chunk/LevelChunk";
    private static final String LEVEL_DESCRIPTOR = "Lnet/minecraft/world/level/Level;";
    private static final String SET_BLOCK_STATE_DESCRIPTOR =
            "(Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;"
                    + "Z)Lnet/minecraft/world/level/block/state/BlockState;";

    private static final String BRIDGE_OWNER =
            "com/ixlenor/reloop/timeline/world/UniversalBlockMutationBridge";

    private static final String CAPTURE_DESCRIPTOR =
            "Lcom/ixlenor/reloop/timeline/world/UniversalBlockMutationBridge$MutationCapture;";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public EnumSet<Phase> handlesClass(Type classType, boolean isEmpty) {
        // An empty phase set tells the launcher this plugin does not touch the class.
        if (isEmpty || classType == null) return EnumSet.noneOf(Phase.class);
        if (!TARGET_LEVEL_CHUNK.equals(classType.getInternalName())) return EnumSet.noneOf(Phase.class);

        return EnumSet.of(Phase.AFTER);
    }

    @Override
    public int processClassWithFlags(Phase phase, ClassNode classNode, Type classType, String reason) {
        // Returning 0 requests no extra ClassWriter flags and signals that nothing changed.
        if (phase != Phase.AFTER || classNode == null || classType == null) return 0;
        if (!TARGET_LEVEL_CHUNK.equals(classType.getInternalName())) return 0;

        String levelFieldName = findLevelField(classNode);

        // Without a Level-typed field there is no level to pass to begin, so the class is left
        // untouched.
        if (levelFieldName == null) return 0;

        boolean changed = false;

        for (MethodNode method : classNode.methods) {
            if (method == null) continue;
            // Methods are matched by descriptor alone, never by name, so the match does not depend
            // on the method's mapped name.
            if (!SET_BLOCK_STATE_DESCRIPTOR.equals(method.desc)) continue;
            // Skipping methods that already call begin keeps a second pass from wrapping the same
            // method twice.
            if (alreadyInstrumented(method)) continue;

            instrumentSetBlockState(classNode.name, levelFieldName, method);
            changed = true;
        }

        // COMPUTE_FRAMES is needed because the new locals and inserted code make the existing
        // stack map frames stale.
        return changed ? ClassWriter.COMPUTE_FRAMES : 0;
    }

    private String findLevelField(ClassNode classNode) {
        if (classNode == null || classNode.fields == null) return null;

        // If several fields share the Level descriptor, only the first one declared is used.
        return classNode.fields.stream()
                .filter(field -> field != null && LEVEL_DESCRIPTOR.equals(field.desc))
                .map(field -> field.name)
                .findFirst()
                .orElse(null);
    }

    private boolean alreadyInstrumented(MethodNode method) {
        for (AbstractInsnNode instruction : method.instructions) {
            if (instruction instanceof MethodInsnNode call) {
                if (BRIDGE_OWNER.equals(call.owner) && "begin".equals(call.name)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Wraps setBlockState: begin(level, pos, state) at entry, finish(capture, result) before every return.
    private void instrumentSetBlockState(String owner, String levelFieldName, MethodNode method) {
        // Both new slots go after all existing locals, and each reference takes one slot. For
        // example, with maxLocals 5, the capture gets slot 5, the result gets slot 6, and
        // maxLocals becomes 7.
        int captureLocal = method.maxLocals++;
        int resultLocal = method.maxLocals++;

        InsnList start = new InsnList();

        // Slot 0 is the chunk itself. Slots 1 and 2 are the BlockPos and BlockState arguments,
        // because the method is an instance method.
        start.add(new VarInsnNode(Opcodes.ALOAD, 0));

        start.add(new FieldInsnNode(
                Opcodes.GETFIELD,
                owner,
                levelFieldName,
                LEVEL_DESCRIPTOR
        ));

        start.add(new VarInsnNode(Opcodes.ALOAD, 1));
        start.add(new VarInsnNode(Opcodes.ALOAD, 2));

        start.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                BRIDGE_OWNER,
                "begin",
                "(Lnet/minecraft/world/level/Level;"
                        + "Lnet/minecraft/core/BlockPos;"
                        + "Lnet/minecraft/world/level/block/state/BlockState;)"
                        + CAPTURE_DESCRIPTOR,
                false
        ));

        start.add(new VarInsnNode(Opcodes.ASTORE, captureLocal));
        // insert with no anchor puts the block before the first original instruction, so the
        // capture is set on every path.
        method.instructions.insert(start);

        // Returns are collected before inserting anything, so the list is not modified while it is
        // being iterated. The entry block holds no ARETURN, so only original returns are wrapped.
        List<AbstractInsnNode> returnInstructions = new ArrayList<>();

        for (AbstractInsnNode instruction : method.instructions) {
            // Only ARETURN is wrapped, so an exit by exception never reaches finish.
            if (instruction.getOpcode() == Opcodes.ARETURN) {
                returnInstructions.add(instruction);
            }
        }

        for (AbstractInsnNode returnInstruction : returnInstructions) {
            InsnList finish = new InsnList();

            // Store the returned state, report it, then push it back for the return.
            finish.add(new VarInsnNode(Opcodes.ASTORE, resultLocal));
            finish.add(new VarInsnNode(Opcodes.ALOAD, captureLocal));
            finish.add(new VarInsnNode(Opcodes.ALOAD, resultLocal));

            finish.add(new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    BRIDGE_OWNER,
                    "finish",
                    "(" + CAPTURE_DESCRIPTOR
                            + "Lnet/minecraft/world/level/block/state/BlockState;)V",
                    false
            ));

            // Reloading the stored value restores the operand that the following ARETURN expects.
            finish.add(new VarInsnNode(Opcodes.ALOAD, resultLocal));

            method.instructions.insertBefore(returnInstruction, finish);
        }
    }
}
