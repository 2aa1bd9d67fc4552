// Stand-in for the SAS metadata server interface (no registry serves it): a type only.
package com.ralnoro.meta.SASOMI;

public interface IOMI {
}
