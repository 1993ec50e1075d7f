# Writes /system/etc/install-recovery.sh as a shell script that starts the bundle at boot,
# keeping the other lines of one that is there
f=/system/etc/install-recovery.sh
{
  echo '#!/system/bin/sh'
  [ -f $f ] && grep -v -e '^#!' -e '/data/opt/optware-init' $f
  echo 'sh /data/opt/optware-init.sh &'
} > $f.new
mv $f.new $f
