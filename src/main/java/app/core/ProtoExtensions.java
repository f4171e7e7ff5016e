/*
 * Declares twelve protobuf-lite extension fields on nine message types, and a method that
 * registers all of them. Each singular field passes the extended type's default instance, a
 * default value, a message default, a null enum map, the field number, the wire type and the Java
 * class. Each repeated field passes the extended default instance, the element default, a null
 * enum map, the number, the wire type, false for unpacked and the element class. Numbers repeat
 * across different extended types but stay distinct within each type; NodeMessage alone carries
 * 150 to 153.
 */
package app.core;

import java.util.List;

public final class ProtoExtensions
{

    /**
     * Singular int32 extension number 151 on CountMessage, reading 0 when absent; being a scalar,
     * it needs no message default.
     */
    public static final GeneratedMessageLite.GeneratedExtension<CountMessage, Integer> countExtension =
            GeneratedMessageLite.newSingularGeneratedExtension(
                    CountMessage
                            .getDefaultInstance(),
                    0,
                    null,
                    null,
                    151,
                    WireFormat.FieldType
                            .INT32,
                    Integer.class);
    /**
     * Repeated ElementMessage list at number 150 on ItemMessage, written unpacked as
     * length-delimited messages.
     */
    public static final GeneratedMessageLite.GeneratedExtension<ItemMessage, List<ElementMessage>>
            itemsExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    ItemMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    150,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * Same layout as itemsExtension but on TagMessage; reusing number 150 is allowed because the
     * extended type differs.
     */
    public static final GeneratedMessageLite.GeneratedExtension<TagMessage, List<ElementMessage>>
            tagsExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    TagMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    150,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * Repeated ElementMessage list at 150 on GroupMessage.
     */
    public static final GeneratedMessageLite.GeneratedExtension<GroupMessage, List<ElementMessage>>
            groupsExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    GroupMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    150,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * First of four NodeMessage extensions; this list holds 150, so the others on NodeMessage use
     * 151 to 153.
     */
    public static final GeneratedMessageLite.GeneratedExtension<NodeMessage, List<ElementMessage>>
            nodesExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    NodeMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    150,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * Repeated ElementMessage list at 152 on NodeMessage, beside the nodes list at 150.
     */
    public static final GeneratedMessageLite.GeneratedExtension<NodeMessage, List<ElementMessage>>
            edgesExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    NodeMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    152,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * Repeated ElementMessage list at 153, the highest number used on NodeMessage.
     */
    public static final GeneratedMessageLite.GeneratedExtension<NodeMessage, List<ElementMessage>>
            linksExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    NodeMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    153,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * Singular message extension at 151 on NodeMessage, filling the gap between 150 and 152; both
     * the default value and the message default are the Value default instance, so reading it
     * unset yields that empty Value rather than null.
     */
    public static final GeneratedMessageLite.GeneratedExtension<NodeMessage, ElementMessage.Entry.Value>
            choiceExtension =
            GeneratedMessageLite.newSingularGeneratedExtension(
                    NodeMessage
                            .getDefaultInstance(),
                    ElementMessage.Entry.Value.getDefaultInstance(),
                    ElementMessage.Entry.Value.getDefaultInstance(),
                    null,
                    151,
                    WireFormat.FieldType
                            .MESSAGE,
                    ElementMessage.Entry.Value.class);
    /**
     * Repeated ElementMessage list at 150 on ValueMessage; ValueMessage.writeTo writes extensions
     * numbered below 200, so this field is included when that message is serialized.
     */
    public static final GeneratedMessageLite.GeneratedExtension<ValueMessage, List<ElementMessage>>
            optionsExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    ValueMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    150,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * Repeated ElementMessage list at 150 on RuleMessage.
     */
    public static final GeneratedMessageLite.GeneratedExtension<RuleMessage, List<ElementMessage>>
            rulesExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    RuleMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    150,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * Repeated ElementMessage list at 150 on FilterMessage.
     */
    public static final GeneratedMessageLite.GeneratedExtension<FilterMessage, List<ElementMessage>>
            filtersExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    FilterMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    150,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);
    /**
     * Repeated ElementMessage list at 150 on SourceMessage.
     */
    public static final GeneratedMessageLite.GeneratedExtension<SourceMessage, List<ElementMessage>>
            sourcesExtension =
            GeneratedMessageLite.newRepeatedGeneratedExtension(
                    SourceMessage
                            .getDefaultInstance(),
                    ElementMessage
                            .getDefaultInstance(),
                    null,
                    150,
                    WireFormat.FieldType
                            .MESSAGE,
                    false

                    ,
                    ElementMessage.class);


    /**
     * Adds all twelve extensions; a parser given this registry decodes their fields as extensions,
     * while fields of an extension left out here are kept only as unknown bytes.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
        registry
                .add(countExtension);
        registry
                .add(itemsExtension);
        registry
                .add(tagsExtension);
        registry
                .add(groupsExtension);
        registry
                .add(nodesExtension);
        registry
                .add(edgesExtension);
        registry
                .add(linksExtension);
        registry
                .add(choiceExtension);
        registry
                .add(optionsExtension);
        registry
                .add(rulesExtension);
        registry
                .add(filtersExtension);
        registry
                .add(sourcesExtension);
    }

}
