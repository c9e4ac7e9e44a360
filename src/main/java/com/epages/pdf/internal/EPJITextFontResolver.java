/*
 * Rewrites each CSS family name of a font request through a name-to-name map, then lets the iText
 * resolver pick the font from the rewritten request; a mapping applies to every resolveFont call
 * made after it was added.
 */
package com.epages.pdf.internal;

import java.util.HashMap;
import java.util.Map;

import org.xhtmlrenderer.css.value.FontSpecification;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.render.FSFont;

/**
 * Resolves a CSS font family through its mapping to a loaded font family.
 */
public class EPJITextFontResolver extends ITextFontResolver {

    /**
     * Keys are family names without double quotes; a value replaces the whole family name as it
     * stands.
     */
    private final Map<String, String> fontFamilyMapping = new HashMap<>();

    public EPJITextFontResolver(SharedContext sharedContext) {
        super(sharedContext);
    }

    public void addFontFamilyMapping(String fontFamily, String mappedFontFamily) {
        fontFamilyMapping.put(fontFamily, mappedFontFamily);
    }

    @Override
    public FSFont resolveFont(SharedContext renderingContext, FontSpecification spec) {
        FontSpecification mapped = new FontSpecification();
        mapped.size = spec.size;
        mapped.fontWeight = spec.fontWeight;
        mapped.fontStyle = spec.fontStyle;
        mapped.variant = spec.variant;
        if (spec.families != null) {
            mapped.families = new String[spec.families.length];
            for (int i = 0; i < spec.families.length; i++) {
                // CSS may quote a family name, so "ShopFont" in quotes becomes ShopFont before the
                // lookup; with ShopFont=DejaVu Sans the entry becomes DejaVu Sans.
                String family = spec.families[i].replace("\"", "");
                // Unmapped families keep their original text, quotes included, so the parent
                // resolver sees them unchanged.
                mapped.families[i] = fontFamilyMapping.containsKey(family) ? fontFamilyMapping.get(family) : spec.families[i];
            }
        }
        return super.resolveFont(renderingContext, mapped);
    }
}
