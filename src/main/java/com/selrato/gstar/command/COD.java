/*
 * Parses a device info reply into a Setting holding the product name and device type. Reading
 * starts at token 0; the quote-stripped token must name a ProductName constant, and the next token
 * picks a DeviceType by its command code.
 */
package com.selrato.gstar.command;

import java.util.List;

public class COD extends CommandProcessor {
    public Setting setting;

    public COD() {
        setting = new Setting();
    }

    @Override
    protected void parseAsciiLine(List<String> splitedLine) throws Exception {
        // valueOf throws IllegalArgumentException for an unknown name, failing the parse.
        setting.productName = ProductName.valueOf(tokenStripQuote());
        setting.type = DeviceType.getElementFromCommand(token());
    }

    @Override
    protected int getInitialTokenIndex() {
        return 0;
    }

    public static class Setting {
        public ProductName productName;
        public DeviceType type;
    }

    public enum DeviceType {
        TYPE1_100CH("-1", 100),
        TYPE2_500CH("-2", 500);

        public static DeviceType getElementFromCommand(String token) {
            for(DeviceType each: DeviceType.values()) {
                if(each.command.equals(token)) {
                    return each;
                }
            }
            // Unknown codes yield null rather than throwing, so type may be null.
            return null;
        }

        String command;
        public int maxCh;

        DeviceType(String command, int maxCh) {
            this.command = command;
            this.maxCh = maxCh;
        }
    }

    public enum ProductName {
        GX20, GX10, GP20, GP10, GM10
    }
}
