# Adds the line that starts the bundle at boot to the box's own /system/etc/install-recovery.sh
f=/system/etc/install-recovery.sh
grep -q /data/opt/optware-init $f || echo 'sh /data/opt/optware-init.sh &' >> $f
