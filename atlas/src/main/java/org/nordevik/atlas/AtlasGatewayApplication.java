package org.nordevik.atlas;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AtlasGatewayApplication {
    public static void main(String[] args) {
        // Component scanning starts from this class's package, org.nordevik.atlas.
        SpringApplication.run(AtlasGatewayApplication.class, args);
    }
}
